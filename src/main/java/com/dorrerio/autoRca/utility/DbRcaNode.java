/*
 * A mutable record describing one node, kept entirely as strings: group and graph names with their
 * ids, a vector, a timestamp, a value and a description, plus a set of keys. Every field starts as
 * null until its setter is called.
 */
package com.dorrerio.autoRca.utility;

import java.util.HashSet;

public class DbRcaNode {

	private String group;
	private String graph;
	private String groupId;
	private String graphId;
	private String vector;
	/**
	 * The timestamp and the value are kept as text, and nothing here parses or checks them.
	 */
	private String timeStamp;
	private String value;
	private String IntegratioNodeDesc;
	/**
	 * Holds the set passed to setMultiInstanceKeyList as is, so later changes to that set show
	 * here, and a key added twice appears once.
	 */
	private HashSet<String> multiInstanceKeyList;
	
	
	
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getGraph() {
		return graph;
	}
	public void setGraph(String graph) {
		this.graph = graph;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getGraphId() {
		return graphId;
	}
	public void setGraphId(String graphId) {
		this.graphId = graphId;
	}
	public String getVector() {
		return vector;
	}
	public void setVector(String vector) {
		this.vector = vector;
	}
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getIntegratioNodeDesc() {
		return IntegratioNodeDesc;
	}
	public void setIntegratioNodeDesc(String integratioNodeDesc) {
		IntegratioNodeDesc = integratioNodeDesc;
	}
	public void setMultiInstanceKeyList(HashSet<String> multiInstanceKeyList) {
	  this.multiInstanceKeyList = multiInstanceKeyList;
	}
	
}
