package com.dorrerio.autoRca.core.rca.TierRca;

import db.schema.Incident;

import java.util.HashMap;

/**
 * A tier incident's graph as stored (JSON): whether it is a response-time incident, the root-tier
 * analyses by tier#@#txn, the server RCAs by alert id, and whether the result is tier level.
 */
public class Dbdata {

  private boolean responseTimeIncident;
  private HashMap<String, responsetimeDbdata> responseData;
  private HashMap<String, Incident> serverRca;
  private Boolean tierLevel;

  public Dbdata(boolean responseTimeIncident, HashMap<String, responsetimeDbdata> responseData, HashMap<String, Incident> serverRca, Boolean tierLevel) {
    this.responseTimeIncident = responseTimeIncident;
    this.responseData = responseData;
    this.serverRca = serverRca;
    this.tierLevel = tierLevel;
  }
}
