// Stand-in for the AOSP datetimepicker DatePickerDialog: a DialogFragment wrapping the framework
// DatePicker, limited to the year range, whose OK button reports the chosen date once.
package com.android.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String KEY_YEAR = "year";
	private static final String KEY_MONTH = "month";
	private static final String KEY_DAY = "day";
	private static final String KEY_WEEK_START = "week_start";
	private static final String KEY_YEAR_START = "year_start";
	private static final String KEY_YEAR_END = "year_end";

	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
	}

	private OnDateSetListener mCallBack;
	private DatePicker mDatePicker;
	private boolean mDateReported;

	public DatePickerDialog() {
	}

	public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.mCallBack = callBack;
		// 参数放在 arguments 里，重建时也能恢复
		Bundle args = new Bundle();
		args.putInt(KEY_YEAR, year);
		args.putInt(KEY_MONTH, monthOfYear);
		args.putInt(KEY_DAY, dayOfMonth);
		args.putInt(KEY_WEEK_START, Calendar.getInstance().getFirstDayOfWeek());
		args.putInt(KEY_YEAR_START, 1900);
		args.putInt(KEY_YEAR_END, 2100);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * The library rejects a value outside Calendar.SUNDAY to Calendar.SATURDAY with an
	 * IllegalArgumentException; this stub stores any value.
	 */
	public void setFirstDayOfWeek(int startOfWeek) {
		getArguments().putInt(KEY_WEEK_START, startOfWeek);
		if (mDatePicker != null) {
			mDatePicker.setFirstDayOfWeek(startOfWeek);
		}
	}

	/**
	 * The library throws IllegalArgumentException when endYear is not larger than startYear; this
	 * stub accepts any pair unchecked.
	 */
	public void setYearRange(int startYear, int endYear) {
		getArguments().putInt(KEY_YEAR_START, startYear);
		getArguments().putInt(KEY_YEAR_END, endYear);
		if (mDatePicker != null) {
			applyYearRange(mDatePicker, startYear, endYear);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		mDatePicker = new DatePicker(getActivity());
		applyYearRange(mDatePicker, args.getInt(KEY_YEAR_START), args.getInt(KEY_YEAR_END));
		mDatePicker.setFirstDayOfWeek(args.getInt(KEY_WEEK_START));
		mDatePicker.init(args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY), null);
		return new AlertDialog.Builder(getActivity())
				.setView(mDatePicker)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mDateReported) {
			return;
		}
		mDateReported = true;
		mDatePicker.clearFocus();
		if (mCallBack != null) {
			mCallBack.onDateSet(this, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		}
	}

	private static void applyYearRange(DatePicker picker, int startYear, int endYear) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(startYear, Calendar.JANUARY, 1);
		picker.setMinDate(calendar.getTimeInMillis());
		calendar.set(endYear, Calendar.DECEMBER, 31, 23, 59, 59);
		picker.setMaxDate(calendar.getTimeInMillis());
	}
}
