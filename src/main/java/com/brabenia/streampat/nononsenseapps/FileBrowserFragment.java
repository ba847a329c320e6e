/*
 * Backs the generic file list with java.io.File. Its loader lists currentDir on a background
 * thread into a SortedList with directories first. Each start resets currentDir to the root when
 * it is not a directory, then watches it so that created, deleted or moved entries trigger a
 * reload. A storage permission request stores its target in mRequestedPath, so the result callback
 * can navigate there once permission is granted.
 */
package com.brabenia.streampat.nononsenseapps;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.FileObserver;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.brabenia.streampat.R;

import java.io.File;

/**
 * List UI for picking files from the local file system.
 */
public class FileBrowserFragment extends BaseFileListFragment<File> {

  protected boolean showHidden = false;

  /**
   * Directories sort before files, and names within each group compare case-insensitively:
   * directory "b" precedes file "A.txt", and "a.mp3" precedes "B.mp3".
   */
  protected int compareItems(File lhs, File rhs) {
    if (lhs.isDirectory() && !rhs.isDirectory()) {
      return -1;
    } else if (rhs.isDirectory() && !lhs.isDirectory()) {
      return 1;
    } else {
      return lhs.getName().compareToIgnoreCase(rhs.getName());
    }
  }

  @Override
  public String getFilePath(File file) {
    return file.getPath();
  }

  @Override
  public String getFileName(File file) {
    return file.getName();
  }

  @Override
  public File getParentDir(File file) {
    // Matching the root path stops upward navigation at "/". When getParentFile is null, as for a
    // bare relative name, the file itself is returned.
    if (file.getPath().equals(getRootDir().getPath())) {
      return file;
    } else if (file.getParentFile() != null) {
      return file.getParentFile();
    } else {
      return file;
    }
  }

  @Override
  public File fromPath(String path) {
    return new File(path);
  }

  @Override
  public File getRootDir() {
    return new File("/");
  }

  @Override
  protected void requestStoragePermission(File path) {
    mRequestedPath = path;
    // onRequestPermissionsResult does not check request code 1 and treats every result the same
    // way.
    requestPermissions(new String[] {permission.WRITE_EXTERNAL_STORAGE},
        1);
  }

  /**
   * Written by requestStoragePermission and read once permission is granted; it is never cleared.
   */
  private File mRequestedPath = null;

  @Override
  public androidx.loader.content.Loader<SortedList<File>> createLoader() {
    return new androidx.loader.content.AsyncTaskLoader<SortedList<File>>(getActivity()) {
      FileObserver fileObserver;

      @Override
      public SortedList<File> loadInBackground() {
        // Get immediate contents
        File[] filesArr = currentDir.listFiles();

        // listFiles gives null when currentDir cannot be listed, and that case produces an empty
        // list.
        int length = filesArr == null ? 0 : filesArr.length;

        SortedList<File> files = new SortedList<>(File.class,
            new SortedListAdapterCallback<File>(getAdapter()) {

              @Override
              public boolean areContentsTheSame(File oldItem, File newItem) {
                // Items match only when both the absolute path and the file-or-not status agree,
                // so a file replaced by a directory of the same name counts as a new item.
                return oldItem.getAbsolutePath()
                    .equals(newItem.getAbsolutePath()) &&
                    oldItem.isFile() == newItem.isFile();
              }

              @Override
              public boolean areItemsTheSame(File item1, File item2) {
                return areContentsTheSame(item1, item2);
              }

              @Override
              public int compare(File lhs, File rhs) {
                return compareItems(lhs, rhs);
              }
            }, length);

        // Batching lets the adapter callback receive one combined change instead of one per added
        // file.
        files.beginBatchedUpdates();

        if (filesArr != null) {
          for (File file : filesArr) {
            if (isFileVisible(file)) {
              files.add(file);
            }
          }
        }
        files.endBatchedUpdates();
        return files;
      }

      @Override
      protected void onReset() {
        super.onReset();

        if (fileObserver != null) {
          fileObserver.stopWatching();
          fileObserver = null;
        }
      }

      @Override
      protected void onStartLoading() {
        super.onStartLoading();
        if (currentDir == null || !currentDir.isDirectory()) {
          currentDir = getRootDir();
        }

        // Only entries appearing, disappearing or being renamed cause a reload; edits to the
        // contents of existing files do not.
        int observation_mask = FileObserver.MOVED_FROM |
            FileObserver.MOVED_TO | FileObserver.CREATE |
            FileObserver.DELETE;

        fileObserver = new FileObserver(currentDir.getPath(),
            observation_mask) {
          @Override
          public void onEvent(int event, String path) {
            // onContentChanged makes the loader reload while it is started.
            onContentChanged();
          }
        };

        fileObserver.startWatching();

        forceLoad();
      }
    };
  }

  @Override
  protected boolean hasStoragePermission(File path) {
    // The path argument plays no part; the answer depends only on the app-wide write permission.
    return androidx.core.content.ContextCompat.checkSelfPermission(getContext(), permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public boolean isDirectory(File file) {
    return file.isDirectory();
  }

  protected boolean isFileVisible(File file) {
    // Hidden files are dropped unless showHidden is set, and the rest go through the base class
    // filter.
    if (!showHidden && file.isHidden())
      return false;

    return super.passesBaseFilter(file);
  }

  @Override
  public Uri getUri(File file) {
    // The authority is the package name plus ".provider", which must match a FileProvider declared
    // for the app.
    return FileProvider.getUriForFile(getContext(),
        getContext().getApplicationContext()
            .getPackageName() + ".provider",
        file);
  }

  @Override
  public void createFolder(String name) {
    final File newFolder = new File(currentDir, name);
    // mkdir returns false if the folder already exists or its parent is missing or not writable; a
    // toast is then shown instead of navigating.
    if (newFolder.mkdir())
      navigateTo(newFolder);
    else
      Toast.makeText(getActivity(),
          R.string.nnf_create_folder_error, Toast.LENGTH_SHORT)
          .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // An empty permissions array cancels the pending new-folder dialog. Otherwise only
    // grantResults[0] is read, because a single permission is requested.
    if (permissions.length == 0) {
      // Then it was probably cancelled
      if (newFolderDialog != null)
        newFolderDialog.onCancelled();
    } else {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (mRequestedPath != null)
          navigateTo(mRequestedPath);
      } else {
        Toast.makeText(getContext(),
            R.string.nnf_permission_external_write_denied,
            Toast.LENGTH_SHORT).show();
        if (newFolderDialog != null)
          newFolderDialog.onCancelled();
      }
    }
  }
}
