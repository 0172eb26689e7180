/*
 * Stand-in for Cav.ML.Utility.TimeMorpher of the outside utility library: epoch milliseconds to and
 * from formatted dates in the JVM's zone.
 */
package Cav.ML.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeMorpher {

  public static String millisToDate(long millis, String pattern) {
    return new SimpleDateFormat(pattern).format(new Date(millis));
  }

  public static String millisToDate(double millis, String pattern) {
    return millisToDate((long) millis, pattern);
  }

  public static long dateToMillis(String date, String pattern) throws ParseException {
    return new SimpleDateFormat(pattern).parse(date).getTime();
  }
}
