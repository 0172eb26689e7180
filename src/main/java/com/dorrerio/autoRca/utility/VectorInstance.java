package com.dorrerio.autoRca.utility;

/**
 * A vector such as "Tier>Server>Instance" split on its separator.
 */
public class VectorInstance {

  private final String[] levels;

  public VectorInstance(String vector, String separator) {
    this.levels = vector.split(java.util.regex.Pattern.quote(separator));
  }

  public String getTier() {
    return levels[0];
  }

  /**
   * The first two levels, e.g. "T1>S1" for "T1>S1>I1"; a one-level vector is returned whole.
   */
  public static String getTierServVec(String vector, String separator) {
    String[] levels = vector.split(java.util.regex.Pattern.quote(separator));
    return levels.length < 2 ? vector : levels[0] + separator + levels[1];
  }
}
