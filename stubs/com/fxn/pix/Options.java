// Stand-in for the Pix picker's Options: what the picker is asked for.
package com.fxn.pix;

import java.io.Serializable;

public class Options implements Serializable {
    int requestCode, count = 1, screenOrientation = -1;
    boolean excludeVideos;
    String path = "Pix/Camera";

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Options setCount(int count) {
        this.count = count;
        return this;
    }

    // the front camera and the video length belong to the camera screen, which the stand-in has not
    public Options setFrontfacing(boolean frontfacing) {
        return this;
    }

    public Options setExcludeVideos(boolean excludeVideos) {
        this.excludeVideos = excludeVideos;
        return this;
    }

    public Options setVideoDurationLimitinSeconds(int videoDurationLimitInSeconds) {
        return this;
    }

    public Options setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    public Options setPath(String path) {
        this.path = path;
        return this;
    }
}
