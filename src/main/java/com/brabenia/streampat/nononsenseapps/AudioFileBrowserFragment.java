/*
 * Narrows the local file browser's visibility test so that, in modes 0 and 2, plain files pass
 * only with one of five audio extensions. Directories, and files in any other mode, keep the
 * parent's answer.
 */
package com.brabenia.streampat.nononsenseapps;

import java.io.File;

public class AudioFileBrowserFragment extends FileBrowserFragment {

  private String getExtension(File file) {
    String path = file.getPath();
    // The extension includes the dot and the match is case-sensitive, so "song.MP3" yields ".MP3",
    // which the switch rejects.
    int periodPos = path.lastIndexOf(".");

    if (periodPos < 0) {
      return null;
    } else {
      return path.substring(periodPos);
    }
  }

  private static final String EXTENSION = ".txt";

  @Override
  protected boolean isFileVisible(File file) {
    boolean visible = super.isFileVisible(file);

    if (visible && !isDirectory(file)) {
      // Only audio files are shown in modes 0 and 2
      if (mode == 0 || mode == 2) {
        String ext = getExtension(file);
        if (ext != null) {
          switch (ext) {
            case ".mp3":
            case ".wav":
            case ".ogg":
            case ".ac3":
            case ".aac":
              return true;
            default:
              return false;
          }
        } else {
          return false;
        }
      } else {
        return true;
      }
    } else {
      return visible;
    }
  }
}
