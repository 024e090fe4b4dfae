package j102.sql;

/**
 * Only the time of day is kept. The date part is pinned, and the date getters and setters always
 * throw.
 */
public class Time extends java.util.Date {

    /**
     * Constructs a Time object.
     *
     * @param hours The hours.
     * @param minutes The minutes.
     * @param seconds The seconds.
     */
    public Time(int hours, int minutes, int seconds) {
        // Year 70 counts from 1900 and month 0 is January, so the date part is 1 January 1970 in
        // local time.
        super(70, 0, 1, hours, minutes, seconds);
    }

    /**
     * Constructs a Time object.
     *
     * @param time The number of milliseconds since the begining of 1970.
     */
    public Time(long time) {
        super(time);
        int hours = super.getHours();
        int minutes = super.getMinutes();
        int seconds = super.getSeconds();
        // Resets to local midnight of 1 January 1970, where the constructor above pins the date,
        // then puts back only the local hours, minutes and seconds. Milliseconds are dropped.
        super.setTime(new Time(0, 0, 0).getTime());
        setHours(hours);
        setMinutes(minutes);
        setSeconds(seconds);
    }

    public void setTime(long time) {
        super.setTime(time);
        int hours = super.getHours();
        int minutes = super.getMinutes();
        int seconds = super.getSeconds();
        // This must be super.setTime, because a call to this override from itself would never
        // return.
        super.setTime(new Time(0, 0, 0).getTime());
        setHours(hours);
        setMinutes(minutes);
        setSeconds(seconds);
    }

    /**
     * Transform a string representation of time into a Time object.
     * The format is hh:mm:ss.
     *
     * @param s The String.
     * @return the corresponding Time object.
     */
    public static Time valueOf(String s) {
        if (s == null) throw new IllegalArgumentException();
        int ix = s.indexOf(':');
        int iy = s.indexOf(':', ix + 1);
        // Both colons must be present with something after the second, so "12:30:" is refused.
        // Fields are parsed as plain integers: "9:5:7" becomes 09:05:07, and non-digits throw
        // NumberFormatException.
        if (((ix > 0) & (iy > 0) & (iy < s.length() - 1)) == true) {
            int h = Integer.parseInt(s.substring(0, ix));
            int m = Integer.parseInt(s.substring(ix + 1, iy));
            int r = Integer.parseInt(s.substring(iy + 1));
            return new Time(h, m, r);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Format the Time object into a string.
     * @return the formatted string.
     */
    public String toString() {
        int hours = super.getHours();
        int minutes = super.getMinutes();
        int seconds = super.getSeconds();
        // Pads each field to two digits.
        String s_hours = (hours < 10) ? "0" + Integer.toString(hours) : Integer.toString(hours);
        String s_minutes = (minutes < 10) ? "0" + Integer.toString(minutes) : Integer.toString(minutes);
        String s_seconds = (seconds < 10) ? "0" + Integer.toString(seconds) : Integer.toString(seconds);
        return s_hours + ":" + s_minutes + ":" + s_seconds;
    }

    /** Always throw IllegalArgumentException */
    public int getYear() {
        throw new IllegalArgumentException();
    }

    /** Always throw IllegalArgumentException */
    public int getMonth() {
        throw new IllegalArgumentException();
    }

    /** Always throw IllegalArgumentException */
    public int getDay() {
        throw new IllegalArgumentException();
    }

    /** Always throw IllegalArgumentException */
    public int getDate() {
        throw new IllegalArgumentException();
    }

    /** Always throw IllegalArgumentException */
    public void setYear(int i) {
        throw new IllegalArgumentException();
    }

    /** Always throw IllegalArgumentException */
    public void setMonth(int i) {
        throw new IllegalArgumentException();
    }

    /** Always throw IllegalArgumentException */
    public void setDate(int i) {
        throw new IllegalArgumentException();
    }
}
