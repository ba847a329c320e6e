/*
 * Dialog that appends coloured text lines to a scrolling log and records when the user closes it.
 */
package com.brabenia.streampat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brabenia.streampat.R;

/** Shows an upload's log, one coloured line per step; finished turns true when the user closes it. */
public class ProgressLogDialog extends Dialog {

    public boolean finished;
    private LinearLayout log_layout;
    private ScrollView log_scroll;

    public ProgressLogDialog(Context context) {
        super(context);
    }

    /**
     * Needs onCreate to have run, that is, the dialog shown. Before that, log_layout is null and
     * this throws.
     */
    public void appendLog(String message, int colorRes) {
        TextView line = new TextView(getContext());
        line.setText(message);
        line.setTextColor(getContext().getResources().getColor(colorRes));
        log_layout.addView(line);
        // Posting the scroll lets it run after the new line is laid out, so the view lands on the
        // real bottom.
        log_scroll.post(() -> log_scroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress_log);
        log_layout = findViewById(R.id.log_layout);
        log_scroll = findViewById(R.id.log_scroll);
        findViewById(R.id.close_btn).setOnClickListener(v -> {
            // Set before dismiss, so a dismiss listener already sees true. Other ways of closing
            // leave it false.
            finished = true;
            dismiss();
        });
    }
}
