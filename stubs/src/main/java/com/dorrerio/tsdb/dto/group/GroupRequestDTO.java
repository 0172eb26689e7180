/*
 * Stand-in for com.dorrerio.tsdb.dto.group.GroupRequestDTO of the outside TSDB library: the
 * group-call request read from rcaConfig/GroupRequest.json, with only the test run set by autoRca.
 */
package com.dorrerio.tsdb.dto.group;

import com.dorrerio.tsdb.dto.common.Duration;

public class GroupRequestDTO {

  private Duration duration;
  private int opType;
  private String clientId;
  private String appId;
  private int tr;

  public void setTr(int tr) { this.tr = tr; }
}
