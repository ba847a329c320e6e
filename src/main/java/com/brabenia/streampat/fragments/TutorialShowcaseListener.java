package com.brabenia.streampat.fragments;

import android.app.Activity;
import android.view.MotionEvent;

import c.g.a.a.f_2;
import c.g.a.a.p;
import c.g.a.a.s.b_2;

import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;

class TutorialShowcaseListener implements f_2 {
    final MusicFragment fragment;

    TutorialShowcaseListener(MusicFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void d(p showcaseView) {
        p.e_2 builder = new p.e_2((Activity) this.fragment.context);
        builder.b(R.style.CustomShowcaseTheme);
        builder.c(new b_2(MainActivity.actionSearchIv));

        p showcaseView_ = builder.a();
        showcaseView_.setContentTitle("Find the music you want");
        showcaseView_.setContentText("You can also search for your favourite artists/songs.");
        showcaseView_.x();
    }

    @Override
    public void a(MotionEvent event) {

    }

    @Override
    public void b(p showcaseView) {

    }

    @Override
    public void c(p showcaseView) {

    }
}
