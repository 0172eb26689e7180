/*
 * Carries one causer candidate as a bean. The four-argument constructor fixes its identity and
 * flags, and setters later fill in the ids, the lookup vectors and the IP-RCA mark one at a time,
 * so a node may be read while some of those are still null.
 */
package com.dorrerio.autoRca.utility;

/**
 * A candidate causer metric: group and metric names, polarity and resource flags (integer
 * strings), ids, the vector to look it up under and whether it came from IP-RCA. Mutable, since
 * MetricCache.getmetricData rewrites the names in place.
 */
public class CauserNode {

  private String grpName;
  private String metName;
  private String polarity;
  /**
   * Polarity and resource have no setters, so only a constructor can set them.
   */
  private String resource;
  private String grpId;
  /**
   * metId has a setter but no getter, and only toString reads it.
   */
  private String metId;
  private String vector;
  private String parentVector;
  private boolean iprcaNode;

  public CauserNode() {
  }

  /**
   * Leaves grpId, metId, vector and parentVector null and iprcaNode false until their setters run.
   */
  public CauserNode(String grpName, String metName, String polarity, String resource) {
    this.grpName = grpName;
    this.metName = metName;
    this.polarity = polarity;
    this.resource = resource;
  }

  public String getGrpName() {
    return grpName;
  }

  public void setGrpName(String grpName) {
    this.grpName = grpName;
  }

  public String getMetName() {
    return metName;
  }

  public void setMetName(String metName) {
    this.metName = metName;
  }

  public String getPolarity() {
    return polarity;
  }

  public String getResource() {
    return resource;
  }

  public String getGrpId() {
    return grpId;
  }

  public void setGrpId(String grpId) {
    this.grpId = grpId;
  }

  public void setMetId(String metId) {
    this.metId = metId;
  }

  public String getVector() {
    return vector;
  }

  public void setVector(String vector) {
    this.vector = vector;
  }

  public String getParentVector() {
    return parentVector;
  }

  public void setParentVector(String parentVector) {
    this.parentVector = parentVector;
  }

  public boolean isIprcaNode() {
    return iprcaNode;
  }

  public void setIprcaNode(boolean iprcaNode) {
    this.iprcaNode = iprcaNode;
  }

  @Override
  public String toString() {
    // Unset fields print as the text null.
    return "CauserNode [grpName=" + grpName + ", metName=" + metName + ", polarity=" + polarity + ", resource=" + resource
        + ", grpId=" + grpId + ", metId=" + metId + ", vector=" + vector + ", parentVector=" + parentVector
        + ", iprcaNode=" + iprcaNode + "]";
  }
}
