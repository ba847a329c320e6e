/*
 * Abstract file-picker list whose subclass supplies the file type T and its operations, such as
 * telling directories apart, naming, parent, root, uri and loader creation. navigateTo checks
 * storage permission, sets currentDir and restarts loader 0; onLoadFinished stores the sorted
 * result, shows the path and refreshes the adapter on screen. The first navigation waits for
 * onViewCreated, after onCreate has read the mode and start directory. Picks go to the Listener
 * given through setListener.
 */
package com.brabenia.streampat.nononsenseapps;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.brabenia.streampat.R;

/**
 * Lists the items of the current directory (arguments: the picker's intent extras START_PATH, MODE 0 files,
 * 1 directories, 2 both, ALLOW_CREATE_DIR). A tapped directory is opened, a tapped file picked; the path on
 * top goes up.
 */
public abstract class BaseFileListFragment<T> extends Fragment implements FileBrowserAdapter<T>, LoaderManager.LoaderCallbacks<SortedList<T>> {

    /**
     * The directory being shown; it changes only in navigateTo after permission is confirmed.
     */
    protected T currentDir;
    /**
     * Only mode 1 changes behaviour here: passesBaseFilter and the select-directory button.
     */
    protected int mode;
    protected BaseNameDialogFragment newFolderDialog;
    private Listener listener;
    /**
     * Null before the first load and after a loader reset, when the adapter reports 0 items.
     */
    private SortedList<T> items;
    /**
     * The adapter attached to the RecyclerView; onLoadFinished and onLoaderReset notify this
     * instance.
     */
    private final ListAdapter listAdapter = new ListAdapter();
    private TextView current_dir_tv;

    /** Hears what the user picked. */
    public abstract class Listener {
        public abstract void onFilePicked(Uri uri);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;
        /**
         * Set in onBindViewHolder, so a click acts on the item this row currently shows.
         */
        T file;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Directories open in place; a file goes to the listener, and with no listener a file
            // tap does nothing.
            if (isDirectory(file)) navigateTo(file);
            else if (listener != null) listener.onFilePicked(getUri(file));
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // The adapter forwards to the fragment's methods so subclasses can override them.
            return BaseFileListFragment.this.getItemViewType(position, items.get(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return BaseFileListFragment.this.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // A subclass that overrides onCreateViewHolder must still return this ViewHolder type,
            // or this cast throws ClassCastException.
            BaseFileListFragment.this.onBindViewHolder((ViewHolder) holder, position, items.get(position));
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    protected abstract void requestStoragePermission(T path);

    protected abstract boolean hasStoragePermission(T path);

    public abstract void createFolder(String name);

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The list the loader fills in the background reports to an adapter no view shows; the shown one is refreshed in onLoadFinished. */
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return new ListAdapter();
    }

    /** Directories only in mode 1. */
    protected boolean passesBaseFilter(T file) {
        // For example, in mode 1 a plain file gives false; in modes 0 and 2 every item passes.
        return mode != 1 || isDirectory(file);
    }

    public void navigateTo(T dir) {
        // Without permission the request is made and currentDir stays as it was.
        if (!hasStoragePermission(dir)) {
            requestStoragePermission(dir);
            return;
        }
        currentDir = dir;
        // restartLoader drops the previous load and calls onCreateLoader again for the new
        // currentDir.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments act as an empty bundle, giving mode 0 and the root directory.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        mode = args.getInt("nononsense.intent.MODE", 0);
        String startPath = args.getString("nononsense.intent.START_PATH");
        currentDir = startPath == null ? getRootDir() : fromPath(startPath);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_picker, container, false);
        current_dir_tv = view.findViewById(R.id.current_dir_tv);
        // Tapping the path label moves up to the parent of the directory shown.
        current_dir_tv.setOnClickListener(v -> navigateTo(getParentDir(currentDir)));
        RecyclerView list = view.findViewById(R.id.files_rcv);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(listAdapter);
        Button new_folder_btn = view.findViewById(R.id.new_folder_btn);
        boolean allowCreateDir = getArguments() != null && getArguments().getBoolean("nononsense.intent.ALLOW_CREATE_DIR", false);
        new_folder_btn.setVisibility(allowCreateDir ? View.VISIBLE : View.GONE);
        new_folder_btn.setOnClickListener(v -> {
            newFolderDialog = new NewFolderDialogFragment();
            // The folder is created only with permission; otherwise permission is requested and
            // this name is not used.
            newFolderDialog.setListener(name -> {
                if (hasStoragePermission(currentDir)) createFolder(name);
                else requestStoragePermission(currentDir);
            });
            newFolderDialog.show(getChildFragmentManager(), "new_folder_fragment");
        });
        Button select_dir_btn = view.findViewById(R.id.select_dir_btn);
        // Shown only in mode 1, where it picks the uri of the directory being shown.
        select_dir_btn.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        select_dir_btn.setOnClickListener(v -> {
            if (listener != null) listener.onFilePicked(getUri(currentDir));
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load starts here because onLoadFinished writes to current_dir_tv, which exists
        // only after onCreateView.
        navigateTo(currentDir);
    }

    @Override
    public int getItemViewType(int position, T item) {
        // View type 1 marks a directory and 0 a file.
        return isDirectory(item) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, T item) {
        holder.file = item;
        // Directories get a trailing "/" so they stand apart from files.
        holder.text.setText(isDirectory(item) ? getFileName(item) + "/" : getFileName(item));
    }

    @NonNull
    @Override
    public Loader<SortedList<T>> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<SortedList<T>> loader, SortedList<T> data) {
        // Replaces the list wholesale, then updates the path label to match.
        items = data;
        current_dir_tv.setText(getFilePath(currentDir));
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<SortedList<T>> loader) {
        // Clears the reference so the adapter stops reading data the loader has released.
        items = null;
        listAdapter.notifyDataSetChanged();
    }
}
