package com.dorrerio.autoRca.utility;

import java.util.HashMap;

/**
 * The probable root-cause graph of a server incident: its time bounds and its nodes by hash key.
 * Stored as JSON in the incident's probableRootCause.
 */
public class DbRca {

	private String start;
	private String end;
	private HashMap<String, DbRcaNode> data;

	public DbRca(String start, String end, HashMap<String, DbRcaNode> data) {
		this.start = start;
		this.end = end;
		this.data = data;
	}

	public HashMap<String, DbRcaNode> getData() {
		return data;
	}
}
