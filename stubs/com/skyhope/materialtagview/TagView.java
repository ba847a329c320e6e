// Stand-in for materialtagview's TagView: a text field (suggesting the tag list) that turns a word ended by the separator, or a picked suggestion, into a tag; tapping a tag removes it.
package com.skyhope.materialtagview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skyhope.materialtagview.enums.TagSeparator;
import com.skyhope.materialtagview.interfaces.TagItemListener;
import com.skyhope.materialtagview.model.TagModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of tags: text up to the first separator, or a picked suggestion, is trimmed and
 * added unless empty, already present or at the limit. Each tag shows as a label that removes
 * itself when tapped, and the listener hears every addition and removal.
 */
public class TagView extends LinearLayout {
    private final LinearLayout tagsLayout;
    private final AutoCompleteTextView input;
    private final List<String> tags = new ArrayList<>();
    private TagSeparator separator = TagSeparator.COMMA_SEPARATOR;
    private int limit = Integer.MAX_VALUE;
    private TagItemListener listener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        addView(tagsLayout = new LinearLayout(context));
        addView(input = new AutoCompleteTextView(context));
        input.setThreshold(1);
        input.setOnItemClickListener((parent, view, position, id) -> addTag("" + parent.getItemAtPosition(position)));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                int end = s.toString().indexOf(separator.getValue());
                if (end >= 0) addTag(s.subSequence(0, end).toString());
            }
        });
    }

    private void addTag(String text) {
        input.setText("");
        String tag = text.trim();
        if (tag.isEmpty() || tags.contains(tag) || tags.size() >= limit) return;
        tags.add(tag);
        TextView chip = new TextView(getContext());
        chip.setText(tag);
        chip.setPadding(16, 8, 16, 8);
        chip.setOnClickListener(v -> {
            tags.remove(tag);
            tagsLayout.removeView(chip);
            if (listener != null) listener.onGetRemovedItem(new TagModel(tag));
        });
        tagsLayout.addView(chip);
        if (listener != null) listener.onGetAddedItem(new TagModel(tag));
    }

    public void addTagSeparator(TagSeparator separator) {
        this.separator = separator;
    }

    public void addTagLimit(int limit) {
        this.limit = limit;
    }

    public void initTagListener(TagItemListener listener) {
        this.listener = listener;
    }

    public void setTagList(String... tagList) {
        input.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, tagList));
    }
}
