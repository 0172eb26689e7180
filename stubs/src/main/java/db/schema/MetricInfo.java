/*
 * Stand-in for db.schema.MetricInfo of the outside persistence library: the group and graph ids
 * and names of a metric seen on a machine.
 */
package db.schema;

public class MetricInfo {

  private final String groupId;
  private final String groupName;
  private final String graphId;
  private final String graphName;
  private final String ip;

  public MetricInfo(String groupId, String groupName, String graphId, String graphName, String ip) {
    this.groupId = groupId;
    this.groupName = groupName;
    this.graphId = graphId;
    this.graphName = graphName;
    this.ip = ip;
  }

  public String getGroupId() { return groupId; }
  public String getGroupName() { return groupName; }
  public String getGraphId() { return graphId; }
  public String getGraphName() { return graphName; }
  public String getIp() { return ip; }
}
