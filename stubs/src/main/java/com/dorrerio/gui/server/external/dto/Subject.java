/*
 * Stand-in for the subject of the outside GUI library's check-graph request: the hierarchy
 * levels asked for, JSON {"tags":[{key, value, mode}, ...]}.
 */
package com.dorrerio.gui.server.external.dto;

import com.dorrerio.tsdb.dto.common.SubjectTags;

import java.util.List;

public class Subject {

  private List<SubjectTags> tags;

  public void setTags(List<SubjectTags> tags) { this.tags = tags; }
}
