package com.dorrerio.autoRca.core.rca.TierRca;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The open tier incidents, kept by the alert intake under TierCacheAlertData.getCachekey().
 */
public class TierLevelCache {

  public static final ConcurrentHashMap<String, TierCacheAlertData> TierCache = new ConcurrentHashMap<>();
}
