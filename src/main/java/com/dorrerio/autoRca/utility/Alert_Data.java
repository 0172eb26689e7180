/*
 * Holds one alert as public mutable fields, all but rcaFlag and report set by the single
 * constructor. getId and getGrpGraphName split groId and graId at their last underscore into id
 * and name parts, and TierCacheAlertData builds its cache key from getId. compareTo orders alerts
 * by Alert_time, so sorting a list puts it in time order.
 */
package com.dorrerio.autoRca.utility;

import java.io.Serializable;

/**
 * One alert as received from the alert engine, with the RCA flags written back to its row.
 * groId and graId are "name_id"; vName is the vector "Tier>Server>...". Alerts sort by time.
 */
public class Alert_Data implements Comparable<Alert_Data>, Serializable {

	public String aId;
	public String Alert_Type;
	public Integer Severity;
	public String Status;
	public Long Alert_time;
	public String Alert_Message;
	public String Tier;
	public String vName;
	public String Server;
	public String Alert_Value;
	public String Threshold;
	public String groname;
	public String grpname;
	public String gTags;
	public String groId;
	public String graId;
	public Integer pSev;
	public String rName;
	public String incidentId;
	public String tierIncidentId;
	public String anomalous;
	public String Ip;
	/**
	 * A primitive the constructor leaves unset, so it starts at 0;
	 * TierCacheAlertData.setRcaflagTierlevel sets it to 1.
	 */
	public int rcaFlag;
	public String report;

	public Alert_Data(String aId, String Alert_Type, Integer Severity, String Status, Long Alert_time, String Alert_Message,
			String Tier, String vName, String Server, String Alert_Value, String Threshold, String groname, String grpname,
			String gTags, String groId, String graId, Integer pSev, String rName, String incidentId, String tierIncidentId,
			String anomalous, String Ip) {
		this.aId = aId;
		this.Alert_Type = Alert_Type;
		this.Severity = Severity;
		this.Status = Status;
		this.Alert_time = Alert_time;
		this.Alert_Message = Alert_Message;
		this.Tier = Tier;
		this.vName = vName;
		this.Server = Server;
		this.Alert_Value = Alert_Value;
		this.Threshold = Threshold;
		this.groname = groname;
		this.grpname = grpname;
		this.gTags = gTags;
		this.groId = groId;
		this.graId = graId;
		this.pSev = pSev;
		this.rName = rName;
		this.incidentId = incidentId;
		this.tierIncidentId = tierIncidentId;
		this.anomalous = anomalous;
		this.Ip = Ip;
	}

	/** The metric id "groupId_graphId". */
	public String getId() {
		// Keeps the text after the last underscore of each part: groId "Cpu_12" and graId "Load_7"
		// give "12_7". A part with no underscore is kept whole, since lastIndexOf returns -1 and
		// substring starts at 0.
		return groId.substring(groId.lastIndexOf("_") + 1) + "_" + graId.substring(graId.lastIndexOf("_") + 1);
	}

	/** "Group:Graph". */
	public String getGrpGraphName() {
		// Keeps the text before the last underscore: "Cpu_12" and "Load_7" give "Cpu:Load". A part
		// with no underscore makes substring(0, -1) throw StringIndexOutOfBoundsException.
		return groId.substring(0, groId.lastIndexOf("_")) + ":" + graId.substring(0, graId.lastIndexOf("_"));
	}

	public String getIp() {
		return Ip;
	}

	public String getGroId() {
		return groId;
	}

	public String getGraId() {
		return graId;
	}

	public String getGroname() {
		return groname;
	}

	public String getGrpname() {
		return grpname;
	}

	public String getVector() {
		return vName;
	}

	public String getStatus() {
		return Status;
	}

	public String getIncidentId() {
		return incidentId;
	}

	public int getRcaFlag() {
		return rcaFlag;
	}

	public void setRcaFlag(int rcaFlag) {
		this.rcaFlag = rcaFlag;
	}

	public void setAnomalous(String anomalous) {
		this.anomalous = anomalous;
	}

	@Override
	public int compareTo(Alert_Data other) {
		// Compares the boxed Long values, so equal times give 0 and a null Alert_time on either
		// side throws NullPointerException.
		return Alert_time.compareTo(other.Alert_time);
	}

	@Override
	public String toString() {
		return aId + "|" + Status + "|" + vName + "|" + groId + "|" + graId + "|" + Alert_Value + "|" + Alert_time + "|" + incidentId;
	}
}
