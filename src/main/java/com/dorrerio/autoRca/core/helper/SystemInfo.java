package com.dorrerio.autoRca.core.helper;

/**
 * The node a cause-effect request is for: its ip, port and test run.
 */
public class SystemInfo {

  private String ip;
  private Integer port;
  private Integer tr;

  public void setIp(String ip) {
    this.ip = ip;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public void setTr(Integer tr) {
    this.tr = tr;
  }
}
