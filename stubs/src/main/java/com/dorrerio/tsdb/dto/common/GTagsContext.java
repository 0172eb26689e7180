/*
 * Stand-in for com.dorrerio.tsdb.dto.common.GTagsContext of the outside TSDB library: the global
 * tags of a request, JSON {"gTag":[[{key, value, mode}, ...]]}.
 */
package com.dorrerio.tsdb.dto.common;

import java.util.ArrayList;
import java.util.List;

public class GTagsContext {

  private List<List<GTag>> gTag = new ArrayList<>();

  public List<List<GTag>> getgTag() { return gTag; }
}
