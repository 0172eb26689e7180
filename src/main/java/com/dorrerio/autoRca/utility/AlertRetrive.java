package com.dorrerio.autoRca.utility;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The request of one alert-feed poll: set up from the retriever settings, given its time window,
 * and sent as JSON.
 */
public interface AlertRetrive {

	void init(ConcurrentHashMap<String, String> props, String url, String alertRequestconf);

	void setFromTimeStamp(String fromTimeStamp);

	void setToTimeStamp(String toTimeStamp);

	String jsonify();
}
