/*
 * Runnable that swaps the upload screen for the song previews screen, passing an upload flag and
 * the current user's id, and then finishes the upload activity.
 */
package com.brabenia.streampat.activity;

import android.content.Intent;

import com.brabenia.streampat.SongPreviewsActivity;
import com.brabenia.streampat.helpers.User;

class PreviewLauncher implements Runnable{

    final UploadTrackActivity activity;

    PreviewLauncher(UploadTrackActivity ac){
        activity = ac;
    }

    @Override
    public void run() {

        Intent intent = new Intent(activity, SongPreviewsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Together with NEW_TASK, this clears the existing task, so Back cannot return to earlier
        // screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("fromUpload", true);
        intent.putExtra("userId", User.getCurrentUser().getObjectId());
        activity.startActivity(intent);
        activity.finish();
    }
}
