package com.brabenia.streampat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonParser;
import com.brabenia.streampat.DepositActivity;
import com.brabenia.streampat.TermsActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.AppUtils;

import java.util.Calendar;

public class PayForUploadDialog extends Dialog implements View.OnClickListener {
    private Button deposit_btn, register_btn;
    private JsonParser parser = new JsonParser();
    private Context context;
    private boolean isSaving;
    private Calendar mCalendar = Calendar.getInstance();
    private CheckBox copyright_cb;
    private TinyDB tinyDB;
    private SpinKitView spin_kit;

    /**
     * Stays false unless the user confirms with the box ticked, including when the dialog is
     * closed any other way.
     */
    public boolean copyrightAccepted;

    public PayForUploadDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.register_btn:

                if (!copyright_cb.isChecked()) {
                    AppUtils.showErrorDialog("Error", "Read and accept the copyright policy", context);
                } else {
                    copyrightAccepted = true;
                    dismiss();
                }

                break;

            case R.id.deposit_btn:
                AppUtils.startActivity(context, DepositActivity.class);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_for_upload);

        spin_kit = findViewById(R.id.spin_kit);
        register_btn = findViewById(R.id.register_btn);
        copyright_cb = findViewById(R.id.copyright_cb);
        deposit_btn = findViewById(R.id.deposit_btn);

        register_btn.setOnClickListener(this);

        deposit_btn.setOnClickListener(this);

        // The string must be at least 22 characters long, otherwise the span start below is
        // negative and setSpan throws.
        String text = context.getResources().getString(R.string.terms_agree);

        SpannableString ss = new SpannableString(text);
        // The span opens TermsActivity and drops the default underline while keeping the rest of
        // the link styling from the superclass.
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View widget) {
                AppUtils.startActivity(context, TermsActivity.class);
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The last 22 characters of the text link to the distribution agreement
        ss.setSpan(clickableSpan, text.length() - 22, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        copyright_cb.setText(ss);
        // LinkMovementMethod is what lets the span receive taps inside the checkbox text; the
        // transparent highlight stops a coloured block from flashing on tap.
        copyright_cb.setMovementMethod(LinkMovementMethod.getInstance());
        copyright_cb.setHighlightColor(Color.TRANSPARENT);

    }


}
