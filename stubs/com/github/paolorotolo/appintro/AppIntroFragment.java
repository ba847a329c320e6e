// Stand-in for AppIntro's AppIntroFragment: one slide showing a SliderPage's title, image and description on its colour.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {
    public static AppIntroFragment newInstance(SliderPage page) {
        Bundle args = new Bundle();
        args.putString("title", page.getTitle());
        args.putString("description", page.getDescription());
        args.putInt("image", page.getImageDrawable());
        args.putInt("bg", page.getBgColor());
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(args.getInt("bg"));
        root.addView(text(args.getString("title"), 24));
        ImageView image = new ImageView(getContext());
        if (args.getInt("image") != 0) image.setImageResource(args.getInt("image"));
        image.setAdjustViewBounds(true);
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));
        root.addView(text(args.getString("description"), 16));
        return root;
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        // Title and description are always white here, with no per-slide text colour or typeface
        // as AppIntro's slides can have.
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(32, 32, 32, 32);
        return view;
    }
}
