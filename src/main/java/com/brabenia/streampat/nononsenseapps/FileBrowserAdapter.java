/*
 * Lets a list fragment work with any item type T. Implementations convert between items and paths,
 * walk the directory tree, create and bind row views, and supply a loader that produces the sorted
 * item list.
 */
package com.brabenia.streampat.nononsenseapps;

import android.net.Uri;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

public interface FileBrowserAdapter<T> {
    int getItemViewType(int position, T item);

    String getFileName(T item);

    String getFilePath(T item);

    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(BaseFileListFragment<T>.ViewHolder holder, int position, T
            item);

    void setListener(BaseFileListFragment<T>.Listener listener);

    T fromPath(String path);

    T getParentDir(T path);

    boolean isDirectory(T path);

    T getRootDir();

    androidx.loader.content.Loader<SortedList<T>> createLoader();

    Uri getUri(T item);
}
