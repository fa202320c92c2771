/*
 * Shows a date picker dialog that opens on a date given as a string, or on today, and allows no
 * date after the current moment. onAttach takes the host activity as the listener, and onDateSet
 * passes it the chosen day as epoch milliseconds and as a string built by BirthDateUtils. setDate
 * must run before the dialog is built, because onCreateDialog reads the date from the fragment
 * arguments.
 */
package it.tgs.facesmash.layout.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import it.tgs.facesmash.R;
import it.tgs.facesmash.utils.BirthDateUtils;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {

	private OnDatePickerFragmentListener listener;

	public DatePickerFragment setDate(String date) {
		Bundle bundle = new Bundle();
		bundle.putString("date", date);
		setArguments(bundle);
		return this;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the listener; otherwise attaching fails at once instead
		// of failing later in onDateSet.
		if (activity instanceof OnDatePickerFragmentListener) {
			listener = (OnDatePickerFragmentListener) activity;
		} else {
			throw new ClassCastException("activity must implement listener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int monthOfYear = c.get(Calendar.MONTH);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

		if (args != null) {
			String date;

			date = args.getString("date");
			if (date != null && !date.isEmpty()) {
				// A null or empty date keeps today's values. Otherwise the array is read as year,
				// zero-based month and day, the order DatePickerDialog takes.
				int[] formattedDate = BirthDateUtils.formatToDatePicker(date);
				year = formattedDate[0];
				monthOfYear = formattedDate[1];
				dayOfMonth = formattedDate[2];
			}
		}
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.FacesmashDialog, this, year, monthOfYear, dayOfMonth);

		DatePicker datePicker = dialog.getDatePicker();
		Calendar calendar = Calendar.getInstance();
		datePicker.setMaxDate(calendar.getTimeInMillis());
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Only year, month and day are replaced, so the milliseconds keep the current time of day
		// rather than midnight.
		c.set(year, monthOfYear, dayOfMonth);
		listener.onDateSet(c.getTimeInMillis(), BirthDateUtils.parseFromDatePicker(year, monthOfYear, dayOfMonth));
	}

	public interface OnDatePickerFragmentListener {
		void onDateSet(long timeMillis, String date);
	}
}
