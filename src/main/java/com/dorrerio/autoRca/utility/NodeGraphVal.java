/*
 * Mutable holder for a list of graph values: the list starts empty, and the constructor and setter
 * keep the caller's list reference rather than a copy.
 */
package com.dorrerio.autoRca.utility;

import java.util.ArrayList;
import java.util.List;

public class NodeGraphVal {
	
	public List<Double> graphValues = new ArrayList<>();

	public NodeGraphVal() {}

	public NodeGraphVal(List<Double> graphValues) {
		this.graphValues = graphValues;
	}
	
	/**
	 * @return the graphValues
	 */
	public List<Double> getGraphValues() {
		return graphValues;
	}

	/**
	 * @param graphValues
	 *            the graphValues to set
	 */
	public void setGraphValues(List<Double> graphValues) {
		this.graphValues = graphValues;
	}
}
