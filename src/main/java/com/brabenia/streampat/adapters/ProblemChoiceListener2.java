/*
 * Records the radio choice in the report dialog. Each click writes the postProblems label at the
 * clicked index into the one-element array that ReportClickListener3 later reads.
 */
package com.brabenia.streampat.adapters;

import android.content.DialogInterface;

import com.brabenia.streampat.R;

class ProblemChoiceListener2 implements DialogInterface.OnClickListener {
    final MusicFeedAdapter3 adapter;
    final String[] selectedProblem;

    ProblemChoiceListener2(MusicFeedAdapter3 adapter, String[] selectedProblem) {
        this.adapter = adapter;
        this.selectedProblem = selectedProblem;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        selectedProblem[0] = adapter.mContext.getResources().getStringArray(R.array.postProblems)[i];
    }
}
