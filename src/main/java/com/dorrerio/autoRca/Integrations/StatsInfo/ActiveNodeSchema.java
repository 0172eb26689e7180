/*
 * Holds one node's status record: its name, a status text, and an exception type with stack trace,
 * all set together by the four-argument constructor.
 */
package com.dorrerio.autoRca.Integrations.StatsInfo;

/**
 * The status of one node, written as ActiveNodeConfig/nodeInfo_<host>.json.
 */
public class ActiveNodeSchema {

  private String node;
  private String status;
  private String exceptionType;
  private String stackTrace;

  /**
   * Leaves all four fields null.
   */
  public ActiveNodeSchema() {
  }

  public ActiveNodeSchema(String node, String status, String exceptionType, String stackTrace) {
    this.node = node;
    this.status = status;
    this.exceptionType = exceptionType;
    this.stackTrace = stackTrace;
  }
}
