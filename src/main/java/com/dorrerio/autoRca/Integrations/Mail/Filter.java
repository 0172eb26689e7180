package com.dorrerio.autoRca.Integrations.Mail;

import Cav.ML.Utility.Utils;

import db.schema.Alert;
import db.schema.Incident;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mail recipients of an incident from config/rcaConfig/MailFilter.conf: the default "to"/"cc" plus
 * "tier.<Tier>.to|cc" and "group.<Group>.to|cc" of every alert, comma-separated addresses.
 */
public class Filter {

  private static final Logger logger = LogManager.getLogger(Filter.class);
  private static final String CONFIG = "config/rcaConfig/MailFilter.conf";

  private final ArrayList<Alert> alerts;
  private final HashSet<String> to = new HashSet<>();
  private final HashSet<String> cc = new HashSet<>();

  public Filter(ArrayList<Alert> alerts, Incident incident) {
    this.alerts = alerts;
  }

  /** End to end: every tier and group the alerts touch adds its recipients; an address in to is not copied. */
  public void setFilteredMailersEndToEnd() {
    HashMap<String, String> rules;
    try {
      rules = Utils.extractProperties(CONFIG, "=");
    } catch (Exception e) {
      logger.error("Mail filter {} not readable: {}", CONFIG, e.toString());
      return;
    }
    add(to, rules.get("to"));
    add(cc, rules.get("cc"));
    for (Alert alert : alerts) {
      for (String key : new String[] { "tier." + alert.getTier(), "group." + alert.getGroup() }) {
        add(to, rules.get(key + ".to"));
        add(cc, rules.get(key + ".cc"));
      }
    }
    cc.removeAll(to);
  }

  private static void add(HashSet<String> set, String addresses) {
    if (addresses != null)
      for (String address : addresses.split(","))
        if (!address.isBlank())
          set.add(address.trim());
  }

  public HashSet<String> getTo() {
    return to;
  }

  public HashSet<String> getCc() {
    return cc;
  }
}
