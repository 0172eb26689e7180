package com.dorrerio.autoRca.core.rca.TierRca;

import com.dorrerio.autoRca.utility.Alert_Data;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The alerts of one tier incident, in time order. The cache key, tier and metric id of the first
 * alert, is the key the alert intake keeps the open incident under in TierLevelCache.
 */
public class TierCacheAlertData {

  private final ArrayList<Alert_Data> alertCache;

  public TierCacheAlertData(ArrayList<Alert_Data> alertCache) {
    this.alertCache = alertCache;
  }

  public static String getCachekey(Alert_Data alert) {
    return alert.Tier + "#" + alert.getId();
  }

  public String getCachekey() {
    return getCachekey(alertCache.get(0));
  }

  public ArrayList<Alert_Data> getAlertCache() {
    return alertCache;
  }

  public HashSet<String> getUniqueServers() {
    HashSet<String> servers = new HashSet<>();
    for (Alert_Data alert : alertCache)
      servers.add(alert.Server);
    return servers;
  }

  /** Marks every alert as handled at tier level, so server RCA skips it. */
  public void setRcaflagTierlevel() {
    for (Alert_Data alert : alertCache)
      alert.setRcaFlag(1);
  }

  @Override
  public String toString() {
    return getCachekey() + alertCache;
  }
}
