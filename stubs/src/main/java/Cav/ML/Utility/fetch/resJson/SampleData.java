/*
 * Stand-in for Cav.ML.Utility.fetch.resJson.SampleData of the outside utility library: one point
 * of a metric series (value, time, transaction count, min and max). A value of -1 means no data.
 */
package Cav.ML.Utility.fetch.resJson;

import java.io.Serializable;

public class SampleData implements Serializable {

  private final double graphVal;
  private final long timeStampMillis;
  private final String timeStampStr;
  private final double count;
  private final double min;
  private final double max;

  public SampleData(double graphVal, long timeStampMillis, String timeStampStr, double count, double min, double max) {
    this.graphVal = graphVal;
    this.timeStampMillis = timeStampMillis;
    this.timeStampStr = timeStampStr;
    this.count = count;
    this.min = min;
    this.max = max;
  }

  public SampleData(double graphVal, long timeStampMillis, String timeStampStr) {
    this(graphVal, timeStampMillis, timeStampStr, 0, graphVal, graphVal);
  }

  public double getGraphVal() { return graphVal; }
  public long getTimeStampMillis() { return timeStampMillis; }
  public String getTimeStampStr() { return timeStampStr; }
  public double getCount() { return count; }

  @Override
  public String toString() {
    return timeStampStr + "=" + graphVal + "(count " + count + ", min " + min + ", max " + max + ")";
  }
}
