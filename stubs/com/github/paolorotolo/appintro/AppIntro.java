// Stand-in for the AppIntro library's AppIntro: an AppCompatActivity paging through added slides, with Skip / Next / Done buttons.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private LinearLayout bar;
    private View separator;
    private Button skip, next;
    private int position;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override public Fragment getItem(int i) { return slides.get(i); }
            @Override public int getCount() { return slides.size(); }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int i) {
                Fragment old = position < slides.size() ? slides.get(position) : null;
                position = i;
                updateButtons();
                onSlideChanged(old, slides.get(i));
            }
        });
        separator = new View(this);
        bar = new LinearLayout(this);
        skip = button("SKIP", v -> onSkipPressed(current()));
        next = button("NEXT", v -> {
            // Next and Done share one text button here, where AppIntro uses an arrow button for
            // next and a separate done button.
            if (position < slides.size() - 1) pager.setCurrentItem(position + 1);
            else onDonePressed(current());
        });
        // The bar holds no page indicator dots, which AppIntro shows between its buttons, and the
        // labels are fixed English text rather than string resources.
        bar.addView(skip);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(next);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        root.addView(bar);
        setContentView(root);
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(listener);
        return button;
    }

    private Fragment current() {
        return slides.isEmpty() ? null : slides.get(position);
    }

    private void updateButtons() {
        boolean last = position >= slides.size() - 1;
        next.setText(last ? "DONE" : "NEXT");
        skip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    public ViewPager getPager() {
        return pager;
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }
}
