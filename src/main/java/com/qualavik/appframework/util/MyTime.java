package com.qualavik.appframework.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 시간을 다루기 위한 래퍼(wrapper)에 해당하는 클래스.
 */
public class MyTime {
    /**
     * These fields are refreshed from the calendar after every set. month is 0-based as in
     * Calendar.MONTH, and hour runs 0 to 23.
     */
    public int minute;
    public int second;
    public int hour;
    public int monthDay;
    public int month;
    public int year;

    /**
     * Null until a set call. toMillis fills it with the current time, but getDayOfWeek and
     * simpleFormat need a prior set.
     */
    GregorianCalendar calendar;

    public MyTime() {

    }

    public MyTime(long millis) {
        set(millis);
    }

    /**
     * 현재 날짜에서 0시로 이동
     */
    public void setToDayStart() {
        set(0, 0, 0, monthDay, month, year);
    }

    /**
     * 일 이동
     *
     * @param offset : 값
     */
    public void addDay(int offset) {
        // Adds whole 24-hour spans, so the hour of day can move when the span crosses a
        // daylight-saving change.
        long mm = this.toMillis(false);
        mm += (1000L * 60 * 60 * 24) * offset;
        set(mm);
    }

    /**
     * 달 이동. 옮긴 달에 해당 날짜가 없으면 그 달의 마지막 날로 맞춘다.
     *
     * @param offset : 달 숫자. 양수가 더해지는 것.
     */
    public void addMonth(int offset) {
        if (offset > 0) {
            int y = this.year;
            int m = this.month;
            int d = this.monthDay;

            // Example: month 10 plus 3 gives 13, so yadd is 1 and the result is month 1 of the
            // next year.
            m += offset;
            int yadd = m / 12;
            if (yadd > 0) {
                y += yadd;
                m = m % 12;
            }
            set(this.second, this.minute, this.hour, d, m, y);
            // 날짜가 넘쳐 다음 달로 넘어가면 이전 달의 마지막 날로 되돌린다.
            if (m != this.month) {
                // The calendar is lenient, so Jan 31 plus one month becomes Feb 31, which rolls to
                // Mar 3 in a non-leap year. Going back monthDay 3 days lands on Feb 28.
                addDay(-this.monthDay);
            }
        }
        else if (offset < 0){
            int y = this.year;
            int m = this.month;
            int d = this.monthDay;

            m += offset;
            // Steps back one year per 12 months below zero, e.g. month 1 minus 3 gives -2, which
            // becomes month 10 of the previous year.
            while (m < 0) {
                y = y - 1;
                m = m + 12;
            }
            int yadd = m / 12;
            if (yadd > 0) {
                y += yadd;
                m = m % 12;
            }
            set(this.second, this.minute, this.hour, d, m, y);
            // 날짜가 넘쳐 다음 달로 넘어가면 이전 달의 마지막 날로 되돌린다.
            if (m != this.month) {
                addDay(-this.monthDay);
            }
        }
    }

    /**
     * ignoreDST는 사용하지 않는다.
     */
    public long toMillis(boolean ignoreDST) {
        if (this.calendar == null) {
            set(System.currentTimeMillis());
        }
        return this.calendar.getTimeInMillis();
    }

    public void set(long millis) {
        this.calendar = new GregorianCalendar();
        this.calendar.setTimeInMillis(millis);
        this.updateFields();
    }

    /**
     * 해당 날짜의 0시로 설정
     * @param monthDay - 1부터
     * @param month - 0부터
     * @param year
     */
    public void set(int monthDay, int month, int year) {
        this.calendar = new GregorianCalendar();
        // A new GregorianCalendar starts at now, and this call keeps the current time of day, so
        // the next four lines zero it.
        this.calendar.set(year, month, monthDay);
        this.calendar.set(Calendar.HOUR_OF_DAY, 0);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);
        this.updateFields();
    }

    public void set(int second, int minute, int hour, int monthDay, int month, int year) {
        this.calendar = new GregorianCalendar();
        this.calendar.set(year, month, monthDay, hour, minute, second);
        // Without this, the milliseconds of the current moment would remain.
        this.calendar.set(Calendar.MILLISECOND, 0);
        this.updateFields();
    }

    public void setToNow() {
        this.calendar = new GregorianCalendar();
        this.calendar.setTimeInMillis(System.currentTimeMillis());
        this.updateFields();
    }

    void updateFields() {
        this.year = this.calendar.get(Calendar.YEAR);
        this.month = this.calendar.get(Calendar.MONTH);
        this.monthDay = this.calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = this.calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = this.calendar.get(Calendar.MINUTE);
        this.second = this.calendar.get(Calendar.SECOND);
    }

    public void noramlize(boolean ignoreDST) {
        
    }

    public int getDayOfWeek() {
        return this.calendar.get(Calendar.DAY_OF_WEEK);
    }

    public String simpleFormat(String fmtInfo) {
        SimpleDateFormat fmt = new SimpleDateFormat(fmtInfo);
        return fmt.format(this.calendar.getTime());
    }

    /**
     * @return 밀리초 단위로 리턴
     */
    public long getDiffTime(MyTime time2) {
        // Positive when this is later than time2. Either side with no calendar yet is first set to
        // now.
        return this.toMillis(false) - time2.toMillis(false);
    }

    /**
     * Compares local calendar dates in the default time zone, not a 24-hour distance, so 23:59 and
     * 00:01 of the next day differ.
     */
    public static boolean isSameDate(long t1, long t2) {
        MyTime time1 = new MyTime();
        MyTime time2 = new MyTime();
        time1.set(t1);
        time2.set(t2);

        if (time1.monthDay == time2.monthDay &&
            time1.month == time2.month &&
            time1.year == time2.year) return true;
        return false;
    }

    @Override
    public String toString() {
        return simpleFormat("yyyyMMddHHmmssSSS");
    }
}
