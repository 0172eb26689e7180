/*
 * Stand-in for db.schema.PriorityIncidentID of the outside persistence library: an incident id
 * whose RCA was requested again.
 */
package db.schema;

public class PriorityIncidentID {

  private final String incidentId;

  public PriorityIncidentID(String incidentId) {
    this.incidentId = incidentId;
  }

  public String getIncidentId() { return incidentId; }
}
