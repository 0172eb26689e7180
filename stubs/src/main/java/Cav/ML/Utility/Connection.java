/*
 * Stand-in for Cav.ML.Utility.Connection of the outside utility library: a JSON body sent by POST
 * or PUT over java.net, the reply body returned. Servers addressed by raw ip:port are trusted as they are.
 */
package Cav.ML.Utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Connection {

  public static final X509TrustManager TRUST_ALL_MANAGER = new X509TrustManager() {
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}
    public void checkServerTrusted(X509Certificate[] chain, String authType) {}
    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
  };
  public static final SSLContext TRUST_ALL = trustAll();

  private static SSLContext trustAll() {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[] { TRUST_ALL_MANAGER }, null);
      return context;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static String sendhttpPutrequest(String url, String jsonBody, Proxy proxy, Integer timeoutMillis) throws Exception {
    return send("PUT", url, jsonBody, proxy, timeoutMillis);
  }

  public static String sendhttpPostrequest(String url, String jsonBody, Integer timeoutMillis) throws Exception {
    return send("POST", url, jsonBody, null, timeoutMillis);
  }

  private static String send(String verb, String url, String jsonBody, Proxy proxy, Integer timeoutMillis) throws Exception {
    HttpURLConnection con = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
    if (con instanceof HttpsURLConnection) {
      ((HttpsURLConnection) con).setSSLSocketFactory(TRUST_ALL.getSocketFactory());
      ((HttpsURLConnection) con).setHostnameVerifier((host, session) -> true);
    }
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
