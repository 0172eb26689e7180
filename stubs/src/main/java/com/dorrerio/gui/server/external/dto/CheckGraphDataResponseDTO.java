/*
 * Stand-in for com.dorrerio.gui.server.external.dto.CheckGraphDataResponseDTO of the outside GUI
 * library: the TSDB check-graph reply, JSON {"totalPacket": N, "errorMsg": "...", "sampleData":
 * [{"vecName": "T>S>I", "data": [{"packetTime": "MM/dd/yy HH:mm:ss", "graphValue", "count", "min", "max"}]}]}.
 */
package com.dorrerio.gui.server.external.dto;

public class CheckGraphDataResponseDTO {

  private int totalPacket;
  private String errorMsg;
  private VectorData[] sampleData;

  public int getTotalPacket() { return totalPacket; }
  public String getErrorMsg() { return errorMsg; }
  public VectorData[] getSampleData() { return sampleData; }

  public static class VectorData {
    private String vecName;
    private Packet[] data;

    public String getVecName() { return vecName; }
    public Packet[] getData() { return data; }
  }

  public static class Packet {
    private String packetTime;
    private Double graphValue;
    private double count;
    private double min;
    private double max;

    public String getPacketTime() { return packetTime; }
    public Double getGraphValue() { return graphValue; }
    public double getCount() { return count; }
    public double getMin() { return min; }
    public double getMax() { return max; }
  }
}
