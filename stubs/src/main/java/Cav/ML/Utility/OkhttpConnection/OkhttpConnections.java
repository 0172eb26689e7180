/*
 * Stand-in for Cav.ML.Utility.OkhttpConnection.OkhttpConnections of the outside utility library:
 * GET and JSON POST through OkHttp. The body is returned whatever the status; null when no reply.
 * The monitoring servers are addressed by raw ip:port, so their certificates are trusted as they are.
 */
package Cav.ML.Utility.OkhttpConnection;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import Cav.ML.Utility.Connection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkhttpConnections {

  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  public static String sendGetRequest(String url, int connectTimeoutMs, int readTimeoutMs, int writeTimeoutMs, Proxy proxy) {
    return execute(new Request.Builder().url(url).get().build(), connectTimeoutMs, readTimeoutMs, writeTimeoutMs, proxy);
  }

  public static String sendPostRequest(String url, String jsonBody, int connectTimeoutMs, int readTimeoutMs, int writeTimeoutMs, Proxy proxy) {
    return execute(new Request.Builder().url(url).post(RequestBody.create(jsonBody, JSON)).build(), connectTimeoutMs, readTimeoutMs, writeTimeoutMs, proxy);
  }

  private static String execute(Request request, int connectTimeoutMs, int readTimeoutMs, int writeTimeoutMs, Proxy proxy) {
    OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
        .proxy(proxy)
        .sslSocketFactory(Connection.TRUST_ALL.getSocketFactory(), Connection.TRUST_ALL_MANAGER)
        .hostnameVerifier((host, session) -> true)
        .build();
    try (Response response = client.newCall(request).execute()) {
      return response.body().string();
    } catch (Exception e) {
      return null;
    }
  }
}
