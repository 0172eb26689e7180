/*
 * Stand-in for Cav.ML.Utility.MachineConfig of the outside utility library: the credentials of one
 * machine from rcaConfig/MachineCredentials.json.
 */
package Cav.ML.Utility;

import java.io.Serializable;

public class MachineConfig implements Serializable {

  private final String machineKey;
  private final String chkgraphApiAccessToken;
  private final String chkgraphApiSID;
  private final String nvip;
  private final String nvTestrun;
  private final String nvChkgraphApiAccessToken;
  private final String nvChkgraphApiSID;
  private String ndTestrun;

  public MachineConfig(String machineKey, String chkgraphApiAccessToken, String chkgraphApiSID, String nvip,
      String nvTestrun, String nvChkgraphApiAccessToken, String nvChkgraphApiSID) {
    this.machineKey = machineKey;
    this.chkgraphApiAccessToken = chkgraphApiAccessToken;
    this.chkgraphApiSID = chkgraphApiSID;
    this.nvip = nvip;
    this.nvTestrun = nvTestrun;
    this.nvChkgraphApiAccessToken = nvChkgraphApiAccessToken;
    this.nvChkgraphApiSID = nvChkgraphApiSID;
  }

  public String getMachineKey() { return machineKey; }
  public String getChkgraphApiAccessToken() { return chkgraphApiAccessToken; }
  public String getChkgraphApiSID() { return chkgraphApiSID; }
  public String getNvip() { return nvip; }
  public String getNvTestrun() { return nvTestrun; }
  public String getNvChkgraphApiAccessToken() { return nvChkgraphApiAccessToken; }
  public String getNvChkgraphApiSID() { return nvChkgraphApiSID; }
  public String getNdTestrun() { return ndTestrun; }
  public void setNdTestrun(String ndTestrun) { this.ndTestrun = ndTestrun; }
}
