/*
 * Single-line text editor run for a result. The static starter packs title, text, hint and max
 * length into extras and launches through SActivityBase so the listener gets the result. onCreate
 * builds the page in code from those extras.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

/**
 * Edits one line of text. OK returns result 1 with EXTRA_TEXT_INPUT_RESULT; cancel or back
 * returns 0.
 */
public class STextInputActivity extends SActivityBase {
    private static final String TAG = "STextInputActivity";
    private static final boolean DEBUG = false;

    public static final String EXTRA_TEXT_INPUT_RESULT = "EXTRA_TEXT_INPUT_RESULT";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_TEXT = "EXTRA_TEXT";
    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_MAX_LENGTH = "EXTRA_MAX_LENGTH";

    public static void startActivityForResult(SActivityBase act, String title, String text, String hint,
                                              int maxLength, SActivityBase.OnActivityResultListener l) {
        Intent intent = new Intent(act, STextInputActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_HINT, hint);
        intent.putExtra(EXTRA_MAX_LENGTH, maxLength);
        // Goes through SActivityBase.startActivityForResult, so l receives the result code and
        // data; l may be null.
        act.startActivityForResult(intent, l);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent extras = getIntent();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = SScreen.dp2Px(16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(extras.getStringExtra(EXTRA_TITLE));
        root.addView(title);

        EditText edit = new EditText(this);
        // A missing max length falls back to 100; the filter also cuts a longer starting text to
        // that length.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(extras.getIntExtra(EXTRA_MAX_LENGTH, 100))});
        edit.setText(extras.getStringExtra(EXTRA_TEXT));
        edit.setHint(extras.getStringExtra(EXTRA_HINT));
        root.addView(edit);

        Button ok = new Button(this);
        ok.setText(R.string.slib_activities_ok);
        ok.setOnClickListener(v -> {
            // Result code 1 with the typed text; callers compare against 1, not
            // Activity.RESULT_OK, which is -1.
            setResult(1, new Intent().putExtra(EXTRA_TEXT_INPUT_RESULT, edit.getText().toString()));
            finish();
        });
        root.addView(ok);

        Button cancel = new Button(this);
        cancel.setText(R.string.slib_activities_cancel);
        // Finishing without setResult returns RESULT_CANCELED, which is 0, with no data; the back
        // key does the same.
        cancel.setOnClickListener(v -> finish());
        root.addView(cancel);
        setContentView(root);
    }
}
