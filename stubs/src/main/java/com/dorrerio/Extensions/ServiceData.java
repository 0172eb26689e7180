/*
 * Stand-in for com.dorrerio.Extensions.ServiceData of the outside integrations library: the common
 * part of the Slack, Microsoft Teams, PagerDuty, ServiceNow and Cisco Spark clients, which posts the
 * incident as JSON to the "url" of the service's config file and fails on any reply but 2xx.
 */
package com.dorrerio.Extensions;

import Cav.ML.Utility.Connection;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import db.schema.Incident;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.Logger;

public abstract class ServiceData {

  private Proxy proxy;
  private Integer connectTimeoutMillis;

  public void initConnectionConfig(Proxy proxy, Integer connectTimeoutMillis) {
    this.proxy = proxy;
    this.connectTimeoutMillis = connectTimeoutMillis;
  }

  public void processIncident(Incident incident, JsonObject serviceConfig, Logger logger) throws Exception {
    String url = serviceConfig.get("url").getAsString();
    OkHttpClient.Builder client = new OkHttpClient.Builder().proxy(proxy)
        .sslSocketFactory(Connection.TRUST_ALL.getSocketFactory(), Connection.TRUST_ALL_MANAGER).hostnameVerifier((host, session) -> true);
    if (connectTimeoutMillis != null)
      client.connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS);
    Request request = new Request.Builder().url(url)
        .post(RequestBody.create(new Gson().toJson(incident), MediaType.parse("application/json; charset=utf-8"))).build();
    try (Response response = client.build().newCall(request).execute()) {
      if (!response.isSuccessful())
        throw new IllegalStateException(serviceConfig.get("servicename").getAsString() + " replied " + response.code() + ": " + response.body().string());
    }
    logger.info("Incident " + incident.getId() + " posted to " + url);
  }
}
