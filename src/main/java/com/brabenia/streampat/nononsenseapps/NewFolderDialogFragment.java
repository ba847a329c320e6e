/*
 * Shows the name-entry dialog for a new folder under a fixed fragment tag, attaching the listener
 * before showing it. A name is accepted only when FilePickerUtils.isValid approves it.
 */
package com.brabenia.streampat.nononsenseapps;

import androidx.fragment.app.FragmentManager;

public class NewFolderDialogFragment extends BaseNameDialogFragment {
    private static final String TAG = "new_folder_fragment";

    public static void show(FragmentManager fm,
            BaseNameDialogFragment.Listener listener) {
        NewFolderDialogFragment dialogFragment = new NewFolderDialogFragment();
        dialogFragment.setListener(listener);

        dialogFragment.show(fm, TAG);
    }

    @Override
    protected boolean validateName(String name) {
        return FilePickerUtils.isValid(name);
    }

}
