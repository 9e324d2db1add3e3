package com.calrenor.mobile.tracker;

// Gregorian <-> Jalali (Iranian solar hijri) dates. Both sides are reduced to a Julian day number;
// Jalali leap years follow the 33-year cycle (years 1, 5, 9, 13, 17, 22, 26, 30 of each cycle).
public class jajalicalender {
    // Julian day number of 1 Farvardin of the Jalali year 1 (1 Farvardin 1403 = 20 March 2024).
    static final int JALALI_EPOCH = gregorianToJdn(2024, 3, 20) - jalaliDays(1403, 1, 1);

    int jdn;

    public void setGregorianDate(int year, int month, int day) {
        jdn = gregorianToJdn(year, month, day);
    }

    public void setIranianDate(int year, int month, int day) {
        jdn = JALALI_EPOCH + jalaliDays(year, month, day);
    }

    public String getGregorianDate() {
        int a = jdn + 32044;
        int b = (4 * a + 3) / 146097;
        int c = a - 146097 * b / 4;
        int d = (4 * c + 3) / 1461;
        int e = c - 1461 * d / 4;
        int m = (5 * e + 2) / 153;
        int day = e - (153 * m + 2) / 5 + 1;
        int month = m + 3 - 12 * (m / 10);
        int year = 100 * b + d - 4800 + m / 10;
        return year + "/" + month + "/" + day;
    }

    public String getIranianDate() {
        int n = jdn - JALALI_EPOCH;
        int year = n * 33 / 12053 + 1;
        while (jalaliDays(year + 1, 1, 1) <= n)
            year++;
        while (jalaliDays(year, 1, 1) > n)
            year--;
        int dayOfYear = n - jalaliDays(year, 1, 1);
        int month, day;
        if (dayOfYear < 186) {
            month = dayOfYear / 31 + 1;
            day = dayOfYear % 31 + 1;
        } else {
            month = (dayOfYear - 186) / 30 + 7;
            day = (dayOfYear - 186) % 30 + 1;
        }
        return year + "/" + month + "/" + day;
    }

    static int gregorianToJdn(int year, int month, int day) {
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        int m = month + 12 * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    // Days from 1 Farvardin of the year 1 to the given Jalali date.
    static int jalaliDays(int year, int month, int day) {
        int y = year - 1;
        int days = 365 * y + (8 * y + 29) / 33;
        days += month <= 7 ? 31 * (month - 1) : 186 + 30 * (month - 7);
        return days + day - 1;
    }
}
