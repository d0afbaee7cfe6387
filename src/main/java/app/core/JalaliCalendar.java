/*
 * Converts a Jalali calendar date to a Gregorian one through the static jalaliToGregorian. It
 * counts days from a fixed epoch, then breaks that count into 400-, 100- and 4-year Gregorian
 * cycles and finally into months. CalendarDate is the plain year/month/day holder used for both
 * the input and the result, with months counted from zero. The class extends Calendar in name
 * only: it is abstract and its field computations throw, so it is used through its static members.
 */
package app.core;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Utilities for converting dates from the Jalali to the Gregorian calendar
 * system.
 */

public abstract class JalaliCalendar extends Calendar {
    static public int[] gregorianMonthDays = new int[] {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * Jalali month lengths indexed from zero. The year-to-days formula in jalaliToGregorian adds
     * the extra days separately, so the table lists the last month as 29.
     */
    static public int[] jalaliMonthDays = new int[] {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
    private static TimeZone defaultTimeZone = TimeZone.getDefault();
    private static boolean initialized;

    /**
     * Mutable holder with no month setter, so the month stays as constructed.
     */
    public static class CalendarDate {
        private int year;
        private int month;
        private int day;

        public CalendarDate(int year,int month,int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public int getDay() {
            return day;
        }

        public int getMonth() {
            return month;
        }

        public int getYear() {
            return year;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public void setYear(int year) {
            this.year = year;
        }

        @Override
        public String toString() {
            String s = getYear() + "/" + getMonth() + "/" + getDay();
            return s;
        }

    }

    /**
     * Convert Jalali date to Gregorian date.
     * The {@code date} is both input and output.
     *
     * @param date input and output parameter, the year, month and day to operate on. Not modified if month is wrong.
     * @return the Gregorian date referring to the same instant
     */
    public static CalendarDate jalaliToGregorian(CalendarDate date) {
        // Starts true and is cleared when the cycle breakdown below lands in a non-leap Gregorian
        // year. While true, the month loop gives February one extra day.
        boolean isLeap = true;
        // Validate month
        if (date.getMonth() > 11 || date.getMonth() < -11)
            throw new IllegalArgumentException();
        // Modify year and day to compute hegg_days
        date.setYear(date.getYear() - 979);
        // The caller's object keeps these changes: its year ends 979 lower and its day one lower,
        // so the passed date should not be reused after the call.
        date.setDay(date.getDay() - 1);
        // Days before the shifted year: 365 per year, plus 8 per complete 33-year block, plus a
        // count from the remainder. Example for Jalali 1400, month 0, day 1: year 421 gives 153665
        // + 12*8 + (25+3)/4 = 153768.
        int hegg_days = date.getYear()*365 + ((int)date.getYear()/33)*8 + ((int)(((date.getYear()%33)+3)/4));
        for (int i=0; i < date.getMonth(); ++i)
            hegg_days += jalaliMonthDays[i];

        // Continuing the example, day 0 plus 79 gives 153847.
        hegg_days += date.getDay()+79;

        // In the example, one full 400-year cycle fits, so the year becomes 2000 and 7750 days
        // remain.
        int gregorian_year = 1600 + 400 * ((int)(hegg_days / 146097)); /* 146097 = 365*400 + 400/4 - 400/100 + 400/400 */
        hegg_days = hegg_days % 146097;

        // Past the first century of a cycle, the first year of each later century is not a leap
        // year. Decrementing, then re-adding a day past that first year, aligns the remainder with
        // the 4-year blocks below.
        if (hegg_days >= 36525) /* 36525 = 365*100 + 100/4 */
        {
            hegg_days--;
            gregorian_year += 100 * ((int)(hegg_days/36524)); /* 36524 = 365*100 + 100/4 - 100/100 */
            hegg_days = hegg_days % 36524;

            if (hegg_days >= 365)
                hegg_days++;
            else
                isLeap = false;
        }

        gregorian_year += 4 * ((int)(hegg_days/1461)); /* 1461 = 365*4 + 4/4 */
        hegg_days = hegg_days % 1461;

        // Past the first, leap, year of a 4-year block the remaining years have 365 days. Example:
        // 7750 leaves 445 after five blocks (year 2020), so the year becomes 2021 with 79 days
        // left.
        if (hegg_days >= 366)
        {
            isLeap = false;

            hegg_days--;
            gregorian_year += (int) (hegg_days/365);
            hegg_days = hegg_days % 365;
        }

        int gregorian_month = 0;
        // Subtracts month lengths while the remainder covers a whole month. In the example, 79
        // loses 31 and 28, leaving month 2 with 20, so the result is 2021, month 2 (March), day
        // 21.
        while (hegg_days >= gregorianMonthDays[gregorian_month] + ((gregorian_month == 1 && isLeap)?1:0)) {
            hegg_days -= gregorianMonthDays[gregorian_month] + ((gregorian_month == 1 && isLeap)?1:0);
            gregorian_month++;
        }

        return new CalendarDate(gregorian_year, gregorian_month, hegg_days+1);
    }

    @Override
    protected void computeFields() {
        // Instances cannot compute fields or time; only the static conversion is usable.
        throw new AbstractMethodError();
    }

    @Override
    protected void computeTime() {
        throw new AbstractMethodError();

    }
    /**
     * Per-field bounds laid out in the order of Calendar's field indices, 17 entries each, from
     * ERA to DST_OFFSET.
     */
    final static int[] MIN_FIELD_VALUES = { GregorianCalendar.BC, 1, GregorianCalendar.JANUARY, 1,
            0, 1, 1, GregorianCalendar.SATURDAY,
            1, GregorianCalendar.AM, 0, 0, 0, 0, 0,
            -46800000, // -13 hours
            0 // because Daylight Saving offset could be 0
    };

    final static int[] GREATEST_MIN_VALUES = { GregorianCalendar.AD, 292269054,
            GregorianCalendar.DECEMBER, 52, 4, 28, 365,
            GregorianCalendar.FRIDAY, 4, GregorianCalendar.PM, 11, 23, 59, 59,
            999, 50400000, // +14 hours
            1200000 // +20 minutes
    };

    final static int[] MAX_FIELD_VALUES = { GregorianCalendar.AD, 292278994,
            GregorianCalendar.DECEMBER, 53, 6, 31, 366, GregorianCalendar.FRIDAY,
            6, GregorianCalendar.PM, 11, 23, 59, 59, 999, 50400000, // +14 hours
            7200000 // +2 hours
    };
}
