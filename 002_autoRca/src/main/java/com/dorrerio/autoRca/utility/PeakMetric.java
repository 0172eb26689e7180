package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.fetch.resJson.SampleData;

/**
 * Fields are public. The constructor keeps the given SampleData reference, so it stays shared with
 * the caller.
 */
public class PeakMetric {
    public String grpIdGraphId;
    public String grpGraphName;
    public String vector;
    public SampleData data;

    public PeakMetric(String grpIdGraphId, String grpGraphName, String vector, SampleData data) {
        this.grpIdGraphId = grpIdGraphId;
        this.grpGraphName = grpGraphName;
        this.vector = vector;
        this.data = data;
    }
}
