/*
 * Stand-in for com.dorrerio.tsdb.dto.group.GroupDescriptionCtx of the outside TSDB library: one
 * metric group, JSON {"mgId": 10, "hierarchicalComponent": "Tier>Server>Instance", "mAttr": [...]}.
 */
package com.dorrerio.tsdb.dto.group;

import com.dorrerio.tsdb.dto.common.MAttrCtx;

import java.util.List;

public class GroupDescriptionCtx {

  private long mgId;
  private String hierarchicalComponent;
  private List<MAttrCtx> mAttr;

  public long getMgId() { return mgId; }
  public String getHierarchicalComponent() { return hierarchicalComponent; }
  public List<MAttrCtx> getmAttr() { return mAttr; }
}
