/*
 * Form for proposing a project to another user, with a name, a description, a deadline and a party
 * of "a" or "b". One shared text watcher and the deadline picker both call refreshPublishState,
 * which redraws the length counters and enables publish only when every field passes. Publishing
 * posts the fields through ProjectApi.proposeProject. On success it hands the returned project,
 * feed and message back to the caller with RESULT_OK and finishes. initView must run before
 * initData, because initData attaches listeners to the views and writes text into them.
 */
package com.melderio.yingxia.activity.create;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.bean.ChatMessage;
import com.melderio.yingxia.bean.ProjectInfo;
import com.melderio.yingxia.bean.UserFeed;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.util.DateUtils;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.service.AnalyticsEvents;
import com.melderio.yingxia.service.api.ProjectApi;
import com.melderio.yingxia.view.ClearEditText;
import com.melderio.yingxia.view.ListDialog;
import com.melderio.yingxia.view.LoadingDialog;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 申请项目
 *
 */
public class CreateProjectActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * extra: 对方用户id,类型:long
     */
    public static final String EXTRA_TO_UID = "to_uid";

    /**
     * Positions in the party list; 0 maps to "a" and 1 to "b".
     */
    private static final int INDEX_FIRST = 0;
    private static final int INDEX_SECOND = 1;

    private ImageView backImageView;
    private TextView publishTextView;

    private ClearEditText nameEditText;
    private TextView nameLengthTextView;

    private EditText descEditText;
    private TextView descLengthTextView;

    private LinearLayout deadlineLayout;
    private TextView deadlineTextView;

    private LinearLayout partyLayout;
    private TextView partyTextView;

    private String uid;
    /**
     * Read from EXTRA_TO_UID and 0 when the extra is absent.
     */
    private long targetUid;
    /**
     * Only "a" or "b" is ever assigned, starting with "a".
     */
    private String party;
    /**
     * Null until a date is picked; the picker then creates it once and updates it in place.
     */
    private Calendar deadline;

    /**
     * One watcher is shared by both editors, so any edit rechecks the whole form, not just the
     * field that changed.
     */
    private TextWatcher textWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshPublishState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_create_project_view);
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
        backImageView = (ImageView) findViewById(R.id.create_create_project_view_back_imageview);
        backImageView.setOnClickListener(this);

        publishTextView = (TextView) findViewById(R.id.create_create_project_view_publish_textview);
        publishTextView.setOnClickListener(this);
        publishTextView.setEnabled(false);

        nameEditText = (ClearEditText) findViewById(R.id.create_create_project_view_name_clearedittext);

        nameLengthTextView = (TextView) findViewById(R.id.create_create_project_view_name_length_prompt_textview);

        descEditText = (EditText) findViewById(R.id.create_create_project_view_desc_edittext);

        descLengthTextView = (TextView) findViewById(R.id.create_create_project_view_desc_length_prompt_textview);

        deadlineLayout = (LinearLayout) findViewById(R.id.create_create_project_view_deadline_layout_ll);
        deadlineLayout.setOnClickListener(this);

        deadlineTextView = (TextView) findViewById(R.id.create_create_project_view_deadline_textview);

        partyLayout = (LinearLayout) findViewById(R.id.create_create_project_view_my_party_layout_ll);
        partyLayout.setOnClickListener(this);

        partyTextView = (TextView) findViewById(R.id.create_create_project_view_my_party_textview);
    }

    private void initData() {
        this.uid = AuthStorage.getUid(this);
        this.targetUid = getIntent().getLongExtra(EXTRA_TO_UID, 0);
        this.party = "a";

        nameEditText.addTextChangedListener(textWatcher);
        descEditText.addTextChangedListener(textWatcher);

        // The initial counters show 0 against the same limits, 30 and 200, that
        // refreshPublishState enforces.
        nameLengthTextView.setText(String.format("%d/%d", 0, 30));
        descLengthTextView.setText(String.format("%d/%d", 0, 200));

        updatePartyText();
    }

    private void publishProject() {
        // The name is sent trimmed and the description as typed. Publish is only enabled once
        // refreshPublishState has seen a deadline, so this.deadline is set when this runs from the
        // button.
        String name = this.nameEditText.getText().toString().trim();
        String desc = this.descEditText.getText().toString();
        String deadline = DateUtils.formatDate(this.deadline);

        LoadingDialog.show(this, R.string.in_publishing);
        ContentValues v = new ContentValues();
        v.put("uid", this.uid);
        v.put("to_uid", this.targetUid);
        v.put("name", name);
        v.put("desc", desc);
        v.put("deadline", deadline);
        v.put("party", this.party);
        ProjectApi.proposeProject(this, v, new ApiCallback() {

            @Override
            public void onSuccess(Object object) {
                LoadingDialog.dismiss();

                // The success payload is a map with "project", "feed" and "message" entries,
                // passed on to the caller under the same keys.
                HashMap<String, Object> map = (HashMap<String, Object>) object;
                ProjectInfo project = (ProjectInfo) map.get("project");
                UserFeed feed = (UserFeed) map.get("feed");
                ChatMessage message = (ChatMessage) map.get("message");
                Intent intent = new Intent();
                intent.putExtra("project", project);
                intent.putExtra("feed", feed);
                intent.putExtra("message", message);
                // The caller reads these extras from the result intent; a back press instead
                // leaves the default cancelled result.
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(String message) {
                // Both failure paths close the dialog and toast, keeping the form for a retry.
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }

            @Override
            public void onError(int errorCode, String message) {
                LoadingDialog.dismiss();
                ToastUtils.show2(getSelf(), message);
            }
        });
    }

    /**
     * Opens on the given date, or on today when none has been picked. On a pick it sets year,
     * month and day on deadline and shows the formatted date. The date is light if it is after
     * today and red otherwise, so today itself shows red and stays invalid; then it rechecks the
     * form.
     */
    private void showDeadlinePicker(Calendar date) {
        final Calendar today = Calendar.getInstance();
        if (date == null) {
            date = today;
        }
        DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                if (deadline == null) {
                    deadline = Calendar.getInstance();
                }
                deadline.set(year, monthOfYear, dayOfMonth);

                String pickDate = DateUtils.formatDate(deadline);
                String todayDate = DateUtils.formatDate(today);
                deadlineTextView.setText(pickDate);
                // Compares formatted strings, so the ordering follows the string order of
                // DateUtils.formatDate's output.
                if (pickDate.compareTo(todayDate) > 0) {
                    deadlineTextView.setTextColor(getResources().getColor(R.color.light));
                } else {
                    deadlineTextView.setTextColor(getResources().getColor(R.color.red));
                }
                refreshPublishState();
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        // Calendar.MONDAY is 2, so weeks start on Monday. The year range runs from the current
        // year up to 2036.
        dialog.setFirstDayOfWeek(2);
        dialog.setYearRange(today.get(Calendar.YEAR), 2036);

        dialog.show(getFragmentManager(), "");
    }

    private void showPartyPicker() {
        ListDialog.show(this, R.string.my_identity,
                new String[]{"甲方",
                        "乙方"}, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Any other position leaves party unchanged but still redraws the label.
                        switch (position) {
                            case INDEX_FIRST:
                                party = "a";
                                break;
                            case INDEX_SECOND:
                                party = "b";
                                break;
                            default:
                                break;
                        }
                        updatePartyText();
                    }
                });
    }

    private void updatePartyText() {
        // Only "a" shows the first label; any other value shows the second.
        this.partyTextView.setText(party.equals("a") ?
                "甲方" : "乙方");
    }

    /**
     * Recomputes validity on each call. For example, a trimmed name of 35 characters shows 35 in
     * red over /30 and stays invalid; 0 characters shows 0/30 and is invalid too; 1 to 30 is
     * valid. The description follows the same rule with 200. The deadline must format after today,
     * and party is never empty since it starts as "a".
     */
    private void refreshPublishState() {
        boolean validName = false;
        String name = this.nameEditText.getText().toString().trim();
        int nameLength = name.length();
        if (nameLength > 30) {
            Spanned lengthTip = Html.fromHtml("<font color=#FF0000>" + nameLength + "</font>/30");
            nameLengthTextView.setText(lengthTip);
        } else {
            validName = nameLength > 0;
            nameLengthTextView.setText(String.format("%d/%d", nameLength, 30));
        }

        boolean validDesc = false;
        String desc = this.descEditText.getText().toString().trim();
        int descLength = desc.length();
        if (descLength > 200) {
            Spanned lengthTip = Html.fromHtml("<font color=#FF0000>" + descLength + "</font>/200");
            descLengthTextView.setText(lengthTip);
        } else {
            validDesc = descLength > 0;
            descLengthTextView.setText(String.format("%d/%d", descLength, 200));
        }

        boolean validDeadline = false;
        if (this.deadline != null) {
            String deadline = DateUtils.formatDate(this.deadline);
            Calendar today = Calendar.getInstance();
            if (deadline.compareTo(DateUtils.formatDate(today)) > 0) {
                validDeadline = true;
            }
        }

        boolean validParty = false;
        if (!TextUtils.isEmpty(this.party)) {
            validParty = true;
        }

        if (validName && validDesc && validDeadline && validParty) {
            this.publishTextView.setEnabled(true);
        } else {
            this.publishTextView.setEnabled(false);
        }
    }

    // event handle
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_create_project_view_back_imageview:
                // Finishes without setResult, so the caller gets a cancelled result.
                finish();
                break;
            case R.id.create_create_project_view_publish_textview:
                // Logs the tap, then publishes; the button can only be tapped when
                // refreshPublishState has enabled it.
                AnalyticsEvents.onEvent(getSelf(), "createproject_publish_cli");
                publishProject();
                break;
            case R.id.create_create_project_view_deadline_layout_ll:
                showDeadlinePicker(this.deadline);
                break;
            case R.id.create_create_project_view_my_party_layout_ll:
                showPartyPicker();
                break;
            default:
                break;
        }
    }
}
