/*
 * Stand-in for com.dorrerio.tsdb.dto.group.GroupResponseDTO of the outside TSDB library: the
 * group-call reply, JSON {"group":[...]}.
 */
package com.dorrerio.tsdb.dto.group;

import java.util.List;

public class GroupResponseDTO {

  private List<GroupDescriptionCtx> group;

  public List<GroupDescriptionCtx> getGroup() { return group; }
}
