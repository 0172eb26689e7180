package com.dorrerio.autoRca.utility;

import java.io.Serializable;
import java.util.Map;

/**
 * One entry of rcaConfig/alternate_Hierachy.json: the alternate group, graphs and vector hierarchy
 * under which a group's data is fetched when its own hierarchy returns nothing.
 */
public class AlternateHierarchy implements Serializable {

  private String group;
  private String alt_group;
  private Map<String, String> alt_graph;
  private String alt_hierarchy;

  public String getGroup() {
    return group;
  }

  public String getAlt_group() {
    return alt_group;
  }

  public Map<String, String> getAlt_graph() {
    return alt_graph;
  }

  public String getAlt_hierarchy() {
    return alt_hierarchy;
  }
}
