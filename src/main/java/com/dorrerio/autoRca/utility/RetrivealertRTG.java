/*
 * Holds the query parameters for an alert request. init copies them from a property map, and
 * jsonify then turns the whole object into a JSON string. Field initializers supply defaults until
 * init runs. The setters can change single values afterwards, but a later init call overwrites
 * them again.
 */
package com.dorrerio.autoRca.utility;

import com.google.gson.Gson;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Alert query parameters. Gson serializes every field by name as the JSON request body.
 */
public class RetrivealertRTG implements AlertRetrive {

	/**
	 * init reads these five fields with a plain get, so a missing key leaves them null instead of
	 * failing.
	 */
	String fromTimeStamp;
	String toTimeStamp;
	String tier;
	String server;
	String instance;

	public String getFromTimeStamp() {
		return fromTimeStamp;
	}

	@Override
	public void setFromTimeStamp(String fromTimeStamp) {
		this.fromTimeStamp = fromTimeStamp;
	}

	public String getToTimeStamp() {
		return toTimeStamp;
	}

	@Override
	public void setToTimeStamp(String toTimeStamp) {
		this.toTimeStamp = toTimeStamp;
	}

	public String getTier() {
		return tier;
	}

	public void setTier(String tier) {
		this.tier = tier;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public int getStrFilterFieldNum() {
		return strFilterFieldNum;
	}

	public void setStrFilterFieldNum(int strFilterFieldNum) {
		this.strFilterFieldNum = strFilterFieldNum;
	}

	public String getAppliedStrFilter() {
		return appliedStrFilter;
	}

	public void setAppliedStrFilter(String appliedStrFilter) {
		this.appliedStrFilter = appliedStrFilter;
	}

	public int getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getAlertType() {
		return alertType;
	}

	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getTestRun() {
		return testRun;
	}

	public void setTestRun(String testRun) {
		this.testRun = testRun;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getPreset() {
		return preset;
	}

	public void setPreset(String preset) {
		this.preset = preset;
	}

	public int getIncCurData() {
		return incCurData;
	}

	public void setIncCurData(int incCurData) {
		this.incCurData = incCurData;
	}

	public int getLastTimeStamp() {
		return lastTimeStamp;
	}

	public void setLastTimeStamp(int lastTimeStamp) {
		this.lastTimeStamp = lastTimeStamp;
	}

	/**
	 * Defaults used until init runs. They are also kept for the optional keys strFilterFieldNum,
	 * appliedStrFilter and offset.
	 */
	int strFilterFieldNum = -1;
	String appliedStrFilter = "";
	int timeStamp = -1;
	int operation = 0;
	int state = 1;
	int alertType = 2;
	String ruleName = "ALL";
	String testRun = "2451";
	int limit = -1;
	int offset = 0;
	String preset = "Custom";
	int incCurData = 0;
	int lastTimeStamp = 2;
	String alertUrl;

	@Override
	public void init(ConcurrentHashMap<String,String> props, String url, String alertRequestconf) {
		try {
			// The URL is stored first, so it stays set even when a later key fails to parse.
			alertUrl=url;

			tier = props.get("tier");
			server= props.get("server");
			instance = props.get("instance");

			// Each optional key that is absent keeps its default. For example, without "offset"
			// the value stays 0.
			if (props.containsKey("strFilterFieldNum"))
				strFilterFieldNum = Integer.parseInt(props.get("strFilterFieldNum"));

			if (props.containsKey("appliedStrFilter"))
				appliedStrFilter = props.get("appliedStrFilter");

			if (props.containsKey("offset"))
				offset = Integer.parseInt(props.get("offset"));

			// From here on every key is read unconditionally.
			timeStamp = Integer.parseInt(props.get("timeStamp"));

			operation = Integer.parseInt(props.get("operation"));

			state = Integer.parseInt(props.get("state"));

			alertType = Integer.parseInt(props.get("alertType"));

			// A missing string key such as ruleName, testRun or preset silently becomes null. A
			// missing numeric key passes null to Integer.parseInt, which throws
			// NumberFormatException.
			ruleName = props.get("ruleName");

			testRun = props.get("testRun");

			limit = Integer.parseInt(props.get("limit"));

			preset = props.get("preset");

			incCurData = Integer.parseInt(props.get("incCurData"));

			lastTimeStamp = Integer.parseInt(props.get("lastTimeStamp"));
			
			// A value set earlier through setFromTimeStamp or setToTimeStamp is replaced here, by
			// null if the key is absent.
			fromTimeStamp=props.get("fromTimeStamp");
			
			toTimeStamp=props.get("toTimeStamp");

		} catch (Exception e) {
			e.printStackTrace();
			// Fields assigned before the failing key keep their new values. For example, a bad
			// "operation" leaves timeStamp updated while every later field keeps its earlier
			// value.
			throw new IllegalArgumentException("Information Missing", e);
		}
	}

	public String getAlertUrl() {
		return alertUrl;
	}

	public void setAlertUrl(String alertUrl) {
		this.alertUrl = alertUrl;
	}

	@Override
	public String jsonify() {
		Gson gson = new Gson();
		try {
			// alertUrl is an ordinary field, so it appears in the JSON too. By default Gson leaves
			// out fields that are null.
			return gson.toJson(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On failure callers get an empty string rather than null.
		return "";
	}

}
