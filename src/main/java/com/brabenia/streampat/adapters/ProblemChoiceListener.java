/*
 * Stores the reason picked in the report dialog's single-choice list, read from the postProblems
 * array at the clicked index, into the one-element array it shares with ReportClickListener.
 */
package com.brabenia.streampat.adapters;

import android.content.DialogInterface;

import com.brabenia.streampat.R;

class ProblemChoiceListener implements DialogInterface.OnClickListener {
    final String[] selectedProblem;
    final MusicFeedAdapter adapter;

    ProblemChoiceListener(MusicFeedAdapter feedAdapter, String[] selected) {
        adapter = feedAdapter;
        selectedProblem = selected;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        selectedProblem[0] = adapter.mContext.getResources().getStringArray(R.array.postProblems)[i];
    }
}
