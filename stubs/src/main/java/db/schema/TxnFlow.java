/*
 * Stand-in for db.schema.TxnFlow of the outside persistence library: the transaction flow map of a
 * tier and transaction (edges "Tier#@#Txn->Tier2#@#Txn2", comma separated), its tier to ip map and
 * the time it was built.
 */
package db.schema;

public class TxnFlow {

  private final String graph;
  private final String tierIpmap;
  private final String time;

  public TxnFlow(String graph, String tierIpmap, String time) {
    this.graph = graph;
    this.tierIpmap = tierIpmap;
    this.time = time;
  }

  public String getGraph() { return graph; }
  public String getTierIpmap() { return tierIpmap; }
  public String getTime() { return time; }
}
