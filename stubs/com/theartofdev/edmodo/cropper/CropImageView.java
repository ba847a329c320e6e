// Stand-in for Android-Image-Cropper's CropImageView: only its option enums, as the crop window is not stood in for.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE }
}
