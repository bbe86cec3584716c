/*
 * Shows a date picker bounded between a fixed earliest date and the date fourteen years before
 * today, and hands the chosen date to a DateDialogInterface. The preselected date lives in a
 * static field that newInstance sets and onDateSet overwrites, so it is shared by all instances
 * and outlives each fragment. The listener is an instance field passed to newInstance.
 * CustomDatePickerDialog snaps any date past a bound back to that bound as the user changes it.
 */
package es.callarix.bikeandgo.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DateDialogFragment extends DialogFragment {
	public static final String KEY_DATOS = "array_estaciones";

	/**
	 * The bounds are taken from the clock once, when the fragment instance is created; Calendar
	 * months count from zero.
	 */
	private final Calendar c = Calendar.getInstance();
	protected final int maxYear = c.get(Calendar.YEAR) - 14;
	protected final int maxMonth = c.get(Calendar.MONTH);
	protected final int maxDay = c.get(Calendar.DAY_OF_MONTH);
	/**
	 * Month 0 is the first month in Calendar numbering, so the earliest date is the first day of
	 * 1920.
	 */
	private final int minYear = 1920;
	private final int minMonth = 0;
	private final int minDay = 1;
	public int mYear;
	public int mMonth;
	public int mDay;

	/**
	 * Static, so a date set by one instance is seen by every later one.
	 */
	public static Date mFechaNac;
	public DateDialogInterface mListener;

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Only year, month and day are set, so the resulting Date keeps the current time of
			// day.
			final Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			mFechaNac = c.getTime();
			if (mListener != null) {
				mListener.onPicked(mFechaNac);
			}

		}
	};

	public void setDateDialogListener(DateDialogInterface listener) {
		mListener = listener;
	}

	public DateDialogInterface getDateDialogListener() {
		return mListener;
	}

	public static DateDialogFragment newInstance(Date mFechaNacimiento,
			DateDialogInterface listener) {
		DateDialogFragment frag = new DateDialogFragment();
		frag.setDateDialogListener(listener);
		// A null argument keeps the previous static value, so a date picked earlier stays
		// preselected.
		if (mFechaNacimiento != null)
			mFechaNac = mFechaNacimiento;

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The base dialog is discarded; the picker below is the dialog returned.
		super.onCreateDialog(savedInstanceState);
		int mYear;
		int mMonth;
		int mDay;
		
		if (mFechaNac != null) {
			final Calendar c = Calendar.getInstance();
			c.setTime(mFechaNac);
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);

		} else {
			// With no stored date the picker opens on the latest allowed date.
			mYear = maxYear;
			mMonth = maxMonth;
			mDay = maxDay;
		}
		
		// preselect the stored birth date, or the latest allowed date
		return new CustomDatePickerDialog(getActivity(), mDateSetListener,
				mYear, mMonth, mDay);
	}
	
	private class CustomDatePickerDialog extends DatePickerDialog {

        public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	super.onDateChanged(view, year, monthOfYear, dayOfMonth);
        	// Each later check only applies inside the bound year or month, e.g. with maxYear and
        	// a month above maxMonth the date snaps to the maximum, while maxYear with an earlier
        	// month accepts any day.
        	if (year < minYear) {
                view.updateDate(minYear, minMonth, minDay);
            }
            if (monthOfYear < minMonth && year == minYear){
            	view.updateDate(minYear, minMonth, minDay);
            }
            if (dayOfMonth < minDay && year == minYear && monthOfYear == minMonth){
            	view.updateDate(minYear, minMonth, minDay);
            }
            // A year above the latest allowed year snaps the whole date to the maximum, regardless
            // of month and day.
            if (year > maxYear) {
                view.updateDate(maxYear, maxMonth, maxDay);
            }
            if (monthOfYear > maxMonth && year == maxYear){
            	view.updateDate(maxYear, maxMonth, maxDay);
            }
            if (dayOfMonth > maxDay && year == maxYear && monthOfYear == maxMonth){
            	view.updateDate(maxYear, maxMonth, maxDay);
            }
        }

    }

	/**
	 * Receives the chosen date, which is also stored in the static field before the call.
	 */
	public interface DateDialogInterface {
		public void onPicked(Date selectedDate);

	}

}
