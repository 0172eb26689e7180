package com.dorrerio.autoRca.core.knowledgebase;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;

import java.net.Proxy;
import java.util.Map;

/**
 * Fetches samples for every entry of metricsMap.grpGraphMap by GET to the fetch API
 * (Constants.fetchAPI). Its reply has the shape of the check-graph reply for a vector pattern,
 * so it is read by the same parser. Results are kept per graph name, then per vector name.
 */
public class Fetchapi extends CheckgraphApi {

  public Fetchapi(String start_date, String end_date, String vector, String ip, String testRun, GrpGraphName metricsMap, Proxy proxy) {
    super(start_date, end_date, vector, ip, testRun, metricsMap, proxy);
  }

  @Override
  public void fetchData() {
    for (Map.Entry<String, String> metIds : metricsMap.grpGraphMap.entrySet()) {
      String[] grpGraphids = metIds.getKey().split("_");
      String url = Constants.fetchAPI.replace("<IP>", Constants.masterConfig.get("masterProtocol") + "://" + ip)
          .replace("<groupIdvalue>", grpGraphids[0]).replace("<graphIdvalue>", grpGraphids[1])
          .replace("<vectorNamevalue>", vector).replace("<RangeStartTime>", start_date).replace("<RangeEndTime>", end_date)
          .replace("<TestRun>", testRun).replace(" ", "%20").replace("\"", "");
      rootCauseResponses.put(metIds.getValue(), parseMultiVector(sendRequest(url, 0), url));
    }
  }
}
