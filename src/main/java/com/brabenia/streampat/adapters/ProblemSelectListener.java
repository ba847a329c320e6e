/*
 * Records the problem picked in a choice dialog for MusicFeedAdapter2: each click reads the
 * postProblems string array through the adapter's context and writes the entry at the clicked
 * index into slot 0 of the array shared with the caller.
 */
package com.brabenia.streampat.adapters;

import android.content.DialogInterface;

import com.brabenia.streampat.R;

class ProblemSelectListener implements DialogInterface.OnClickListener
{
    final MusicFeedAdapter2 owner;
    final String[] selectedProblem;

    ProblemSelectListener(final MusicFeedAdapter2 adapter, final String[] selected)
    {
        owner = adapter;
        selectedProblem = selected;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // The 'which' argument contains the index position
        // of the selected item
        selectedProblem[0] = owner.mContext.getResources().getStringArray(R.array.postProblems)[which];
    }

}
