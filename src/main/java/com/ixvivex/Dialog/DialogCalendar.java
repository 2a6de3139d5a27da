/*
 * Single-date picker built on the library's range DatePickerDialog, with its tab bar hidden.
 * newInstance opens it on today's date and reports the start date of a confirmed selection. When
 * the OK button is hidden, each tapped day is reported immediately instead. setVisibilityBtnOk
 * must be called before the view is created to take effect.
 */
package com.ixvivex.Dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.ixvivex.R;

import java.util.Calendar;

public class DialogCalendar extends DatePickerDialog {

    /**
     * Holds a View visibility constant; its default of 0 equals View.VISIBLE, so OK is shown
     * unless this is changed.
     */
    private int mVisBtnOk;
    private OnDateSelectListener mOnDateSelect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = super.onCreateView(inflater, container, savedInstanceState);
        TabHost host = ((TabHost) res.findViewById(R.id.tabHost));
        host.getTabWidget().setVisibility(View.GONE);
        res.findViewById(R.id.ok).setVisibility(mVisBtnOk);
        return res;
    }

    public static DialogCalendar newInstance(final OnDateSelectListener callBack) {
        final DialogCalendar res = new DialogCalendar();
        final Calendar now = Calendar.getInstance();
        res.mOnDateSelect = callBack;
        res.initialize(null, now.get(Calendar.YEAR),
                now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        res.vibrate(false);
        res.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
                                  int dayOfMonth, int yearEnd, int monthOfYearEnd,
                                  int dayOfMonthEnd) {
                // Only the start date is forwarded; the end-date arguments of the range callback
                // are ignored.
                if(callBack != null)
                    callBack.onDateSelect(year, monthOfYear, dayOfMonth);
            }
        });
        return res;
    }

    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        super.onDayOfMonthSelected(year, month, day);
        // With OK visible, the date is reported only on confirmation, so skipping it here avoids a
        // double callback.
        if(mOnDateSelect != null && mVisBtnOk != View.VISIBLE) {
            mOnDateSelect.onDateSelect(year, month, day);
        }
    }




    public void setVisibilityBtnOk(int vis) {
        mVisBtnOk = vis;
    }

    public static interface OnDateSelectListener {

        void onDateSelect(int year, int month, int day);

    }
}
