/*
 * Stand-in for db.schema.IPRCA of the outside persistence library: one beyond-server RCA run
 * (key GB##rootTier##incident) with the GBS incident ids it created.
 */
package db.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class IPRCA {

  private final String key;
  private final String rootTier;
  private final ArrayList<String> anomalous_serverIds;
  private final ArrayList<String> nonAnomalous_serverIds;
  private final HashSet<String> bottom_serverIds;

  public IPRCA(String key, String rootTier, ArrayList<String> anomalous_serverIds, ArrayList<String> nonAnomalous_serverIds,
      HashSet<String> bottom_serverIds) {
    this.key = key;
    this.rootTier = rootTier;
    this.anomalous_serverIds = anomalous_serverIds;
    this.nonAnomalous_serverIds = nonAnomalous_serverIds;
    this.bottom_serverIds = bottom_serverIds;
  }

  public String getKey() { return key; }
  public String getRootTier() { return rootTier; }
  public List<String> getAnomalous_serverIds() { return anomalous_serverIds; }
  public List<String> getNonAnomalous_serverIds() { return nonAnomalous_serverIds; }
  public HashSet<String> getBottom_serverIds() { return bottom_serverIds; }
}
