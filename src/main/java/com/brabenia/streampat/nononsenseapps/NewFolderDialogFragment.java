package com.brabenia.streampat.nononsenseapps;

import androidx.fragment.app.m_2;

public class NewFolderDialogFragment extends BaseNameDialogFragment {
    private static final String TAG = "new_folder_fragment";

    public static void show(m_2 fm,
            BaseNameDialogFragment.Listener listener) {
        NewFolderDialogFragment dialogFragment = new NewFolderDialogFragment();
        dialogFragment.setListener(listener);

        dialogFragment.G(fm, TAG);
    }

    @Override
    protected boolean validateName(String name) {
        return FileNameValidator.isValid(name);
    }

}
