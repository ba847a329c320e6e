/*
 * Runs a four-slide onboarding flow built on the AppIntro library, where each slide has its own
 * title, description, image and background colour. Done and Skip both open IntroVideoActivity
 * after the library's own handling. On each slide change, the status bar, bottom bar and separator
 * take the colour stored in slideColors for the pager's current position.
 */
package com.brabenia.streampat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.brabenia.streampat.activity.IntroVideoActivity;

import java.util.ArrayList;

public class IntroActivity extends AppIntro {

    /**
     * Indexed by pager position in onSlideChanged, so it must hold one colour per slide in the
     * same order as the addSlide calls. A slide added without a matching colour makes get throw
     * IndexOutOfBoundsException when that slide is shown.
     */
    ArrayList<Integer> slideColors = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SliderPage slide1 = new SliderPage();
         slide1.setTitle("Welcome to Turn App Music");
        slide1.setDescription("The number one place for awesome tunes.");
        slide1.setImageDrawable(R.drawable.logo_turn);
        slide1.setBgColor(Color.parseColor("#010e14"));

        addSlide(AppIntroFragment.newInstance(slide1));

        SliderPage slide2 = new SliderPage();
        slide2.setTitle("Subscribe to your favourite artist.");
        slide2.setDescription("And get notified when they release something new.");
        slide2.setImageDrawable(R.drawable.img1);
        slide2.setBgColor(Color.parseColor("#091b25"));
        addSlide(AppIntroFragment.newInstance(slide2));


        SliderPage slide3 = new SliderPage();
        slide3.setImageDrawable(R.drawable.img2);
        slide3.setTitle("Made for Music artists.");
        slide3.setDescription("Receive Support From Your Fans.");
        slide3.setBgColor(Color.parseColor("#1e1e28"));
        addSlide(AppIntroFragment.newInstance(slide3));

        SliderPage slide4 = new SliderPage();
        slide4.setTitle("Preview all songs before you purchase.");
        slide4.setDescription("Get access to songs and albums of great artists");
        slide4.setImageDrawable(R.drawable.img3);
        slide4.setBgColor(Color.parseColor("#000000"));
        addSlide(AppIntroFragment.newInstance(slide4));

        // These primary-colour settings hold until a slide change is reported, after which
        // onSlideChanged replaces them with the per-slide colour.
        setBarColor(getResources().getColor(R.color.colorPrimary));
        setSeparatorColor(getResources().getColor(R.color.colorPrimary));

        // Status bar colour per slide, in slide order
        slideColors.add(Color.parseColor("#010e14"));
        slideColors.add(Color.parseColor("#091b25"));
        slideColors.add(Color.parseColor("#1e1e28"));
        slideColors.add(Color.parseColor("#000000"));

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Done and Skip lead to the same screen, so the intro video follows whether or not every
        // slide was viewed.
        startActivity(new Intent(this, IntroVideoActivity.class));
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        startActivity(new Intent(this, IntroVideoActivity.class));

    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        // setStatusBarColor exists only from API 21, so older devices get only the bar and
        // separator colours. The flag lets the window draw the status bar background, which the
        // colour needs in order to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(slideColors.get(getPager().getCurrentItem()));
        }

        // The index comes from the pager rather than from newFragment. For example, moving to the
        // third slide (position 2) applies the #1e1e28 entry.
        setBarColor(slideColors.get(getPager().getCurrentItem()));
        setSeparatorColor(slideColors.get(getPager().getCurrentItem()));

    }
}
