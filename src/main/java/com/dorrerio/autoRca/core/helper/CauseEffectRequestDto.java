/*
 * Holds the parts of a cause-effect request in private fields, written only through setters that
 * store each value as given, with no checks or defaults.
 */
package com.dorrerio.autoRca.core.helper;

import com.dorrerio.tsdb.dto.common.Duration;

/**
 * A cause-effect request for a derived metric: client, application, window, operation and node.
 */
public class CauseEffectRequestDto {

  private String appId;
  private String clientId;
  private Duration duration;
  /**
   * Primitive, so it reads 0 until setOpType is called.
   */
  private int opType;
  private SystemInfo systemInfo;
  /**
   * Boxed, unlike opType, so it stays null until setTr is called.
   */
  private Integer tr;

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public void setDuration(Duration duration) {
    this.duration = duration;
  }

  public void setOpType(int opType) {
    this.opType = opType;
  }

  public void setSystemInfo(SystemInfo systemInfo) {
    this.systemInfo = systemInfo;
  }

  public void setTr(Integer tr) {
    this.tr = tr;
  }
}
