package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.fetch.resJson.SampleData;

/**
 * Plain holder pairing a metric's group/graph id, its name and vector with its sample data. All
 * fields are public and mutable. The constructor keeps the given SampleData reference, so it
 * stays shared with the caller.
 */
public class PeakMetric {

	public String grpIdGraphId;
	public String grpGraphName;
	public String vector;
	public SampleData data;
	
	public PeakMetric(String grpIdGraphId, String grpGraphName, String vector, SampleData data) {
		super();
		this.grpIdGraphId = grpIdGraphId;
		this.grpGraphName = grpGraphName;
		this.vector = vector;
		this.data = data;
	}

	@Override
	public String toString() {
		return "PeakMetric [grpIdGraphId=" + grpIdGraphId + ", grpGraphName=" + grpGraphName + ", vector=" + vector
				+ ", data=" + data + "]";
	}
}
