/*
 * Collects a report against an item identified by a type and an id passed in the launching intent,
 * letting the user pick one reason from a string array and optionally write details. initData must
 * run before initViews because it builds the reason adapter and sets the no-selection marker the
 * list binds against. Row clicks and typing both funnel into updateReportButton, which keeps the
 * send button enabled only when the current input is complete. Sending maps the chosen row to a
 * server code and posts it with the uid, type, id and trimmed detail; success closes the screen.
 */
package com.melderio.yingxia.activity.others;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.melderio.yingxia.R;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.activity.base.MyBaseActivity;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.listener.SimpleTextWatcher;
import com.melderio.yingxia.service.api.ReportService;
import com.melderio.yingxia.util.KeyboardUtil;
import com.melderio.yingxia.util.ToastUtils;
import com.melderio.yingxia.view.ListViewForScrollView;
import com.melderio.yingxia.view.LoadingDialog;
import com.melderio.yingxia.viewadapter.BaseListAdapter;
import com.melderio.yingxia.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

public class ReportActivity extends MyBaseActivity implements View.OnClickListener {
	
	/**
	 * Callers set these extras; missing values default to type 0 and id 0.
	 */
	public static final String EXTRA_REPORT_TYPE = "report_type";
	public static final String EXTRA_REPORT_ID = "report_id";

	/**
	 * Row positions in the reason list; position 5 is the one that demands typed detail.
	 */
	private static final int REASON_INDEX_0 = 0;
	private static final int REASON_INDEX_1 = 1;
	private static final int REASON_INDEX_2 = 2;
	private static final int REASON_INDEX_3 = 3;
	private static final int REASON_INDEX_4 = 4;
	private static final int REASON_INDEX_5 = 5;

	private ImageView backImageView;

	private ListViewForScrollView reasonListView;
	private EditText detailEditText;
	private Button reportButton;

	private ArrayList<String> reasons;
	private ReasonAdapter adapter;
	/**
	 * -1 means no reason picked yet, so no row's radio button is checked and the send button stays
	 * disabled.
	 */
	private int selectedIndex;

	private String userId;
	private int reportType;
	private long reportId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.others_report_view);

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

	private void initData() {
		userId = AuthStorage.getUid(this);
		selectedIndex = -1;
		reportType = getIntent().getIntExtra(EXTRA_REPORT_TYPE, 0);
		reportId = getIntent().getLongExtra(EXTRA_REPORT_ID, 0L);
		String[] report_reason_array = getResources().getStringArray(R.array.report_reason_array);
		reasons = new ArrayList<String>(Arrays.asList(report_reason_array));
		adapter = new ReasonAdapter(this, reasons);
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.others_report_view_back_imageview);
		backImageView.setOnClickListener(this);

		reasonListView = (ListViewForScrollView) findViewById(R.id.others_report_view_reason_listview);
		reasonListView.setAdapter(adapter);
		reasonListView.setOnItemClickListener(itemClickListener);

		detailEditText = (EditText) findViewById(R.id.others_report_view_detail_edittext);
		detailEditText.addTextChangedListener(textWatcher);

		reportButton = (Button) findViewById(R.id.others_report_view_report_button);
		reportButton.setOnClickListener(this);
		// Starts disabled since nothing is selected on entry.
		reportButton.setEnabled(false);
	}
	
	/**
	 * These listener fields are initialized before onCreate runs, so they already exist when
	 * initViews attaches them.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectedIndex = position;
			// Rebinding every row makes only the newly picked position show as checked.
			adapter.notifyDataSetChanged();
			if (selectedIndex == REASON_INDEX_5) {
				KeyboardUtil.showKeyboard(detailEditText);
			}
			updateReportButton();
		}
	};

	private TextWatcher textWatcher = new SimpleTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateReportButton();
		}
	};

	// The last reason needs a written detail before the report can be sent
	private void updateReportButton() {
		String detailText = detailEditText.getText().toString().trim();
		if (selectedIndex == -1) {
			reportButton.setEnabled(false);
		} else if (selectedIndex != REASON_INDEX_5) {
			reportButton.setEnabled(true);
		} else {
			// Example: choosing the last reason and typing only spaces leaves the trimmed text
			// empty, so the button stays off until a visible character is entered.
			reportButton.setEnabled(TextUtils.isEmpty(detailText) ? false : true);
		}
	}

	// Maps the list position to the server's reason code; any other position sends 99
	private int mapReasonType(int index) {
		// Example: position 2 sends code 3 and position 4 sends 5, while position 5, the free-text
		// reason, falls to 99.
		int reason_type = 99;
		switch (index) {
		case REASON_INDEX_0:
			reason_type = 1;
			break;
		case REASON_INDEX_1:
			reason_type = 2;
			break;
		case REASON_INDEX_2:
			reason_type = 3;
			break;
		case REASON_INDEX_3:
			reason_type = 4;
			break;
		case REASON_INDEX_4:
			reason_type = 5;
			break;
		default:
			break;
		}
		return reason_type;
	}

	/**
	 * The loading dialog is dismissed in every callback; only a success closes the activity, so a
	 * failed send keeps the form filled for another try.
	 */
	private void submitReport(int reason_type, String reason) {
		LoadingDialog.show(this, R.string.in_sending);
		ContentValues values = new ContentValues();
		values.put("uid", userId);
		values.put("report_type", reportType);
		values.put("report_id", reportId);
		values.put("reason_type", reason_type);
		values.put("reason", reason);
		ReportService.sendReport(this, values, new ApiCallback() {
			@Override
			public void onSuccess(Object res) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), "你已成功举报");
				finish();
			}
			
			@Override
			public void onFailure(String res) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), res);
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				LoadingDialog.dismiss();
				ToastUtils.show2(getSelf(), errorMessage);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.others_report_view_back_imageview:
			finish();
			break;
		case R.id.others_report_view_report_button:
			// Detail text is sent with every reason, trimmed, and may be empty for positions 0 to
			// 4.
			String reason = detailEditText.getText().toString().trim();
			submitReport(mapReasonType(selectedIndex), reason);
			break;
		default:
			break;
		}
	}

	private class ReasonAdapter extends BaseListAdapter<String> {

		public ReasonAdapter(Context context,
				ArrayList<String> dataList) {
			super(context, R.layout.listview_item_radiobutton, dataList);
		}

		@Override
		public void bindView(ViewHolder holder, String item,
				int position) {
			holder.setText(R.id.listview_item_textview, item);
			boolean checked = position == selectedIndex ? true : false;
			holder.setChecked(R.id.listview_item_radiobutton, checked);
		}
	}
}
