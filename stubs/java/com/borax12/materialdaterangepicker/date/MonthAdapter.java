// Stand-in for borax12 MaterialDateRangePicker's MonthAdapter: only its CalendarDay, the day that
// DatePickerDialog.getSelectedDay() answers (month 0-based, as java.util.Calendar).
package com.borax12.materialdaterangepicker.date;

public abstract class MonthAdapter {

    public static class CalendarDay {

        private final int year;
        private final int month;
        private final int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }
    }
}
