/*
 * Stand-in for Cav.ML.Utility.Constants of the outside utility library: it takes the event log
 * path from workDir in sysConfig/hostDetails.conf under the configuration folder.
 */
package Cav.ML.Utility;

import java.io.File;

public class Constants {

  public static String eventLogFile;

  public Constants(String constantFilePath) throws Exception {
    String workDir = Utils.extractProperties(constantFilePath + "sysConfig" + File.separator + "hostDetails.conf", "=").get("workDir");
    if (workDir != null)
      eventLogFile = workDir + File.separator + "logs" + File.separator + "EventLogs" + File.separator + "Events_Rcatool.log";
  }
}
