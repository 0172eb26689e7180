/*
 * Stand-in for db.schema.IprcaConfig of the outside persistence library: the configured root tier
 * ("tierPattern##machineIp") of a tier and transaction pattern, with its metric and vector add-on.
 */
package db.schema;

public class IprcaConfig {

  private final String rootTier;
  private final String metric;
  private final String transaction;

  public IprcaConfig(String rootTier, String metric, String transaction) {
    this.rootTier = rootTier;
    this.metric = metric;
    this.transaction = transaction;
  }

  public String getRootTier() { return rootTier; }
  public String getMetric() { return metric; }
  public String getTransaction() { return transaction; }
}
