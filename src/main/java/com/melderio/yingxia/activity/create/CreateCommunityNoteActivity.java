/*
 * Edits a community's note before the community exists. It takes the starting text from the
 * "value" extra and returns the trimmed text under the same key. A text watcher recomputes the
 * trimmed length on each change and shows it against a limit of 20. Once the limit is passed, the
 * watcher turns the count red and disables saving. Save returns RESULT_OK with the text; back only
 * finishes.
 */
package com.melderio.yingxia.activity.create;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.view.ClearEditText;

/**
 * 创建圈子时编辑圈子说明；圈子还不存在，所以只把文字返回给创建页面
 */
public class CreateCommunityNoteActivity extends MyBaseActivity implements
        View.OnClickListener {
    // *********************** 接收及返回参数KEY ****************************
    public static final String EXTRA_VALUE = "value";

    /**
     * Compared against the trimmed length, so leading and trailing spaces are not counted: "  abc
     * " shows as 3/20.
     */
    private static final int MAX_LENGTH = 20;

    // *********************** views ****************************
    private TextView saveTextView;
    private ClearEditText contentEditText;
    private TextView countTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_update_community_note_view);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.update_update_community_note_view_back_imageview).setOnClickListener(this);

        saveTextView = (TextView) findViewById(R.id.update_update_community_note_view_save_textview);
        saveTextView.setOnClickListener(this);

        contentEditText = (ClearEditText) findViewById(R.id.update_update_community_note_view_clearedittext);
        countTextView = (TextView) findViewById(R.id.update_update_community_note_view_characters_number_textview);

        // The watcher is attached before setText, so the initial note already sets the counter and
        // the save button.
        contentEditText.addTextChangedListener(textWatcher);
        // A missing extra gives null, which setText shows as empty text, so the counter starts at
        // 0/20.
        contentEditText.setText(getIntent().getStringExtra(EXTRA_VALUE));
        contentEditText.requestFocus();
    }

    private TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before,
                int count) {
            // 超过20个字时字数显示为红色，不能保存
            int len = contentEditText.getText().toString().trim().length();
            // At 21 trimmed characters the save button is disabled and the count shows 21 in red
            // over 20; exactly 20 is still allowed.
            if (len > MAX_LENGTH) {
                saveTextView.setEnabled(false);
                Spanned spanned = Html.fromHtml("<font color=#FF0000>" + len
                        + "</font>/" + MAX_LENGTH);
                countTextView.setText(spanned);
            } else {
                saveTextView.setEnabled(true);
                countTextView.setText(len + "/" + MAX_LENGTH);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Hidden for both buttons, before the screen finishes.
        KeyboardUtil.hideKeyboard(getSelf());
        if (v.getId() == R.id.update_update_community_note_view_save_textview) {
            Intent intent = new Intent();
            // Trimmed the same way as the counter, so the returned text is exactly what was
            // measured.
            intent.putExtra(EXTRA_VALUE, contentEditText.getText().toString().trim());
            setResult(RESULT_OK, intent);
        }
        // 返回按钮不设置结果，调用方收到RESULT_CANCELED
        finish();
    }
}
