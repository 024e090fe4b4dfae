package j102.sql;

/** Implementation of database Date data type. */

public class Date extends java.util.Date
{
  /**
   * Year is counted from 1900 and month from 0, as in java.util.Date; valueOf converts before
   * calling this.
   */
  public Date(int year, int month, int date)
  {
    super(year, month, date);
  }

  public Date(long millis)
  {
    super(millis);
    // Keep only the calendar fields in local time, then rebuild the value from local midnight so
    // time of day is dropped.
    int year = getYear();
    int month = getMonth();
    int date = getDate();
    super.setTime(new Date(70, 0, 1).getTime());
    setYear(year);
    setMonth(month);
    setDate(date);
  }

  // Inherited:
  //
  //   after
  //   before
  //   clone
  //   compareTo
  //   equals
  //   getTime
  //   getTimeZoneOffset
  //   hashCode
  //   parse
  //   setYear
  //   setMonth
  //   setDate
  //   toGMTString
  //   toLocaleString
  //   UTC

  public void setTime(long time)
  {
    // Same truncation as the millisecond constructor, so a Date set later still holds no hours,
    // minutes or seconds.
    super.setTime(time);
    int year = getYear();
    int month = getMonth();
    int date = getDate();
    super.setTime(new Date(70, 0, 1).getTime());
    setYear(year);
    setMonth(month);
    setDate(date);
  }

  /** Factory method to create Date from a string.
    * @param s  String in format yyyy-mm-dd.
    */
  public static Date valueOf(String s)
  {
    if (s == null)
      throw new IllegalArgumentException();

    int first_dash = s.indexOf('-');
    int second_dash = s.indexOf('-', first_dash+1);

    // Needs a non-empty year, a second dash, and at least one character after it; "2000-1-" is
    // rejected.
    if (first_dash <= 0 | second_dash <= 0 | second_dash >= s.length()-1)
      throw new IllegalArgumentException();

    // Example: "1999-03-07" gives year 99, month 2, date 7.
    int year = Integer.parseInt(s.substring(0, first_dash)) - 1900;
    int month = Integer.parseInt(s.substring(first_dash+1, second_dash)) - 1;
    int date = Integer.parseInt(s.substring(second_dash+1));

    return new Date(year, month, date);
  }

  /** Return a String in the format "yyyy-mm-dd". */
  public String toString()
  {
    int year = super.getYear() + 1900;
    int month = super.getMonth() + 1;
    int date = super.getDate();
    StringBuffer s = new StringBuffer();
    s.append(Integer.toString(year));
    s.append("-");
    // Month and day are zero-padded to two digits; year is written unpadded.
    if (month < 10)
      s.append("0");
    s.append(month);
    s.append("-");
    if (date < 10)
      s.append("0");
    s.append(date);
    return s.toString();
  }

  // Time manipulation methods not allowed for Date objects:

  public int getHours()
  {
    // A Date holds only a day, so every time-of-day accessor throws.
    throw new IllegalArgumentException();
  }

  public int getMinutes()
  {
    throw new IllegalArgumentException();
  }

  public int getSeconds()
  {
    throw new IllegalArgumentException();
  }

  public void setHours(int hours)
  {
    throw new IllegalArgumentException();
  }

  public void setMinutes(int minutes)
  {
    throw new IllegalArgumentException();
  }

  public void setSeconds(int seconds)
  {
    throw new IllegalArgumentException();
  }
}
