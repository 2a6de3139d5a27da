// Stand-in for borax12 MaterialDateRangePicker's DatePickerDialog (an android.app.DialogFragment),
// built on the platform's DatePicker. Its view, made in code:
//   LinearLayout (vertical)
//     TabHost R.id.tabHost
//       LinearLayout (vertical): TabWidget android.R.id.tabs, FrameLayout android.R.id.tabcontent
//         holding the one tab's content, an android.widget.DatePicker
//     Button R.id.ok
// A day picked in the DatePicker goes to onDayOfMonthSelected(year, month, day); OK reports the
// selected day to the OnDateSetListener as both start and end date, then dismisses.
package com.borax12.materialdaterangepicker.date;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.ixvivex.R;

import java.util.Calendar;

/**
 * A single DatePicker tab stands in for the library's paired start and end pickers, so the range
 * that OK reports always starts and ends on one day.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {

        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener mCallBack;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private final Calendar mCalendar = Calendar.getInstance();
    private Calendar mMinDate;
    private Integer mAccentColor;
    private boolean mVibrate = true;
    private DatePicker mDatePicker;
    private Button mOkButton;

    public DatePickerDialog() {
    }

    public void initialize(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        mCallBack = callBack;
        mCalendar.set(year, monthOfYear, dayOfMonth);
    }

    public void vibrate(boolean vibrate) {
        mVibrate = vibrate;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        mCallBack = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
    }

    public void setAccentColor(int color) {
        mAccentColor = color;
        if (mOkButton != null)
            mOkButton.setTextColor(color);
    }

    public void setMinDate(Calendar calendar) {
        mMinDate = calendar;
        if (mDatePicker != null)
            mDatePicker.setMinDate(calendar.getTimeInMillis());
    }

    public MonthAdapter.CalendarDay getSelectedDay() {
        return new MonthAdapter.CalendarDay(mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
    }

    public void onDayOfMonthSelected(int year, int month, int day) {
        mCalendar.set(year, month, day);
        if (mVibrate && mDatePicker != null)
            mDatePicker.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (mDatePicker != null && (mDatePicker.getYear() != year
                || mDatePicker.getMonth() != month || mDatePicker.getDayOfMonth() != day))
            mDatePicker.updateDate(year, month, day);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        TabWidget tabWidget = new TabWidget(inflater.getContext());
        tabWidget.setId(android.R.id.tabs);
        TabHost tabHost = new DateTabHost(inflater.getContext(), tabWidget);
        tabHost.setId(R.id.tabHost);
        LinearLayout tabLayout = new LinearLayout(inflater.getContext());
        tabLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout tabContent = new FrameLayout(inflater.getContext());
        tabContent.setId(android.R.id.tabcontent);
        tabLayout.addView(tabWidget, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tabLayout.addView(tabContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tabHost.addView(tabLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(tabHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mDatePicker = new DatePicker(inflater.getContext());
        mDatePicker.setId(View.generateViewId());
        tabContent.addView(mDatePicker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (mMinDate != null)
            mDatePicker.setMinDate(mMinDate.getTimeInMillis());
        mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        onDayOfMonthSelected(year, monthOfYear, dayOfMonth);
                    }
                });
        // The picker keeps the day within its minimum date.
        mCalendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());

        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("start").setIndicator("Start").setContent(mDatePicker.getId()));

        mOkButton = new Button(inflater.getContext());
        mOkButton.setId(R.id.ok);
        mOkButton.setText(android.R.string.ok);
        if (mAccentColor != null)
            mOkButton.setTextColor(mAccentColor);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = mCalendar.get(Calendar.YEAR);
                int month = mCalendar.get(Calendar.MONTH);
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                if (mCallBack != null)
                    mCallBack.onDateSet(DatePickerDialog.this, year, month, day, year, month, day);
                dismiss();
            }
        });
        root.addView(mOkButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * A TabHost whose getTabWidget() answers the TabWidget it is built with (the one setup()
     * finds by android.R.id.tabs), also where the TabHost in use looks the widget up elsewhere
     * (Robolectric's shadow looks in the activity's window, not in a dialog's).
     */
    private static class DateTabHost extends TabHost {

        private final TabWidget tabWidget;

        DateTabHost(Context context, TabWidget tabWidget) {
            super(context, null);
            this.tabWidget = tabWidget;
        }

        @Override
        public TabWidget getTabWidget() {
            return tabWidget;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null)
            mOnCancelListener.onCancel(dialog);
    }
}
