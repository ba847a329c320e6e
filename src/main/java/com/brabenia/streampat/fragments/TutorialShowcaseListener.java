/*
 * When the fragment's introductory showcase is hidden, builds a second showcase with the same
 * style, aimed at MainActivity.actionSearchIv, with search guidance text; the other callbacks are
 * left empty.
 */
package com.brabenia.streampat.fragments;

import android.app.Activity;
import android.view.MotionEvent;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;

class TutorialShowcaseListener implements OnShowcaseEventListener {
    final MusicFragment fragment;

    TutorialShowcaseListener(MusicFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        // The fragment's context is cast to Activity because the builder takes one; the static
        // target view must exist by the time the first showcase closes.
        ShowcaseView.Builder builder = new ShowcaseView.Builder((Activity) this.fragment.context);
        builder.setStyle(R.style.CustomShowcaseTheme);
        builder.setTarget(new ViewTarget(MainActivity.actionSearchIv));

        ShowcaseView searchShowcase = builder.build();
        searchShowcase.setContentTitle("Find the music you want");
        searchShowcase.setContentText("You can also search for your favourite artists/songs.");
        searchShowcase.show();
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent event) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }
}
