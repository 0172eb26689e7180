/*
 * Stand-in for Cav.ML.Utility.Connection of the outside utility library: a JSON body sent by POST
 * or PUT over java.net, the reply body returned.
 */
package Cav.ML.Utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Connection {

  public static String sendhttpPutrequest(String url, String jsonBody, Proxy proxy, Integer timeoutMillis) throws Exception {
    return send("PUT", url, jsonBody, proxy, timeoutMillis);
  }

  public static String sendhttpPostrequest(String url, String jsonBody, Integer timeoutMillis) throws Exception {
    return send("POST", url, jsonBody, null, timeoutMillis);
  }

  private static String send(String verb, String url, String jsonBody, Proxy proxy, Integer timeoutMillis) throws Exception {
    HttpURLConnection con = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
    con.setRequestMethod(verb);
    con.setConnectTimeout(timeoutMillis);
    con.setReadTimeout(timeoutMillis);
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/json");
    try (OutputStream out = con.getOutputStream()) {
      out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
    }
    InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
    try (InputStream body = in) {
      return body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
