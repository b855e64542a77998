/*
 * Lets the user edit the short note on one community and hands the saved note back to the
 * launching screen. initData reads the user id, the community id and the starting note, and it
 * must run before initViews. The reason is that initViews puts the note into the editor, and that
 * fires the text watcher, which reads maxLength. The watcher keeps the save button and the
 * character counter in step with the trimmed text. Pressing save sends uid, cid and note through
 * CommunityService.updateCommunity. On success the note from the response is returned as
 * EXTRA_VALUE with RESULT_OK.
 */
package com.melderio.yingxia.activity.update;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.CommunityInfo;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.api.CommunityService;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.view.LoadingDialog;

/**
 * 修改备注
 */
public class UpdateCommunityNoteActivity extends MyBaseActivity implements
        View.OnClickListener {
    // *********************** 接收参数KEY ****************************
    public static final String EXTRA_VALUE = "value";
    public static final String EXTRA_CID = "cid";

    // *********************** views ****************************
    private ImageView backImageView;
    private TextView saveTextView;
    private ClearEditText contentEditText;
    private TextView countTextView;

    // *********************** data ****************************
    private String uid;
    /**
     * Falls back to 0 when the launching intent carries no EXTRA_CID.
     */
    private long cid;
    private String note;
    /**
     * Upper bound on the trimmed note length, set to 20 in initData.
     */
    private int maxLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_update_community_note_view);
        initData();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Must run before initViews: setText there triggers the watcher, and with maxLength still 0
     * any non-blank note would count as over the limit.
     */
    private void initData() {
        uid = AuthStorage.getUid(this);
        cid = getIntent().getLongExtra(EXTRA_CID, 0);
        note = getIntent().getStringExtra(EXTRA_VALUE);
        maxLength = 20;
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.update_update_community_note_view_back_imageview);
        backImageView.setOnClickListener(this);

        saveTextView = (TextView) findViewById(R.id.update_update_community_note_view_save_textview);
        saveTextView.setOnClickListener(this);
        saveTextView.setEnabled(!TextUtils.isEmpty(note));

        contentEditText = (ClearEditText) findViewById(R.id.update_update_community_note_view_clearedittext);
        countTextView = (TextView) findViewById(R.id.update_update_community_note_view_characters_number_textview);

        // The listener is attached before setText so that the passed note fires it at once. For
        // example, a 5-character note shows "5/20" as soon as the screen opens.
        contentEditText.addTextChangedListener(textWatcher);
        contentEditText.setText(note);
        contentEditText.requestFocus();
    }

    private TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before,
                int count) {
            // Counts the trimmed text, so surrounding spaces are ignored: "  ab " counts as 2.
            int len = contentEditText.getText().toString().trim().length();
            // Only lengths strictly above the limit block saving. 20 characters may still be
            // saved, while 23 disables save and shows "23" in red followed by "/20".
            if (len > maxLength) {
                saveTextView.setEnabled(false);
                Spanned spanned = Html.fromHtml("<font color=#FF0000>" + len
                        + "</font>/" + maxLength);
                countTextView.setText(spanned);
            } else {
                // A blank note also enables save, since length 0 is within the limit.
                saveTextView.setEnabled(true);
                countTextView.setText(len + "/" + maxLength);
            }
        }
    };

    /**
     * The parameter shadows the field of the same name; onClick stores the trimmed text in the
     * field and then passes it in here.
     */
    private void saveNote(String note) {
        LoadingDialog.show(this, R.string.in_saving);

        ContentValues form = new ContentValues();
        form.put("uid", uid);
        form.put("cid", cid);
        form.put("note", note);

        CommunityService.updateCommunity(this, form, null, null,
                new ApiCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        LoadingDialog.dismiss();

                        CommunityInfo c = (CommunityInfo) obj;

                        Intent intent = new Intent();
                        // Returns the note from the server's CommunityInfo rather than the text
                        // typed, so the caller sees what was stored.
                        intent.putExtra(EXTRA_VALUE, c.getNote());
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure(String reason) {
                        // Failure and error both close the dialog and toast the reason, leaving
                        // the screen open so the user can save again.
                        LoadingDialog.dismiss();
                        ToastUtils.show2(getSelf(), reason);
                    }

                    @Override
                    public void onError(int errorCode, String reason) {
                        LoadingDialog.dismiss();
                        ToastUtils.show2(getSelf(), reason);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_update_community_note_view_back_imageview:
                KeyboardUtil.hideKeyboard(getSelf());
                // Finishes without calling setResult, so the caller receives RESULT_CANCELED and
                // no note.
                finish();
                break;

            case R.id.update_update_community_note_view_save_textview:
                KeyboardUtil.hideKeyboard(getSelf());
                // Trims before sending, matching the length check in the watcher.
                note = contentEditText.getText().toString().trim();
                saveNote(note);
                break;
        }
    }
}
