/*
 * Converts alert data into Alert records and derives mail recipients from them. It then mails the
 * incident with those alerts and passes the incident to the integrated services. Each send has its
 * own try, so a failed mail does not stop the service call.
 */
package com.dorrerio.autoRca.Integrations;

import Cav.ML.Utility.MachineConfig;
import Cav.ML.Utility.fetch.resJson.SampleData;

import com.dorrerio.autoRca.Integrations.Mail.Filter;
import com.dorrerio.autoRca.Integrations.RestServices.Service;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.helper.GrpGraphName;
import com.dorrerio.autoRca.utility.Alert_Data;

import db.schema.Alert;

import java.io.File;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import obviRel.TriggerMail;

public class SendInfoToApi {

    private static final Logger mailLogger = Logger.getLogger("MailLogger");

    public void sendMail(ArrayList<Alert_Data> alerts, db.schema.Incident incidentdb, boolean serverFlag, HashMap<String, HashMap<String, HashMap<String, ArrayList<SampleData>>>> metricMapCache, String configFilePath, Proxy proxy, String workDir, ConcurrentHashMap<String, MachineConfig> machineConfigMap) {
        TriggerMail tm = new TriggerMail(workDir + File.separator + "config" + File.separator);
        /////// Sending Integration Mail //////////////////
        Service service = new Service();

        ArrayList<Alert> alertsMailing = new ArrayList<>();
        for (Alert_Data ad : alerts) {
        	GrpGraphName grpGraphName = new GrpGraphName();
        	// The result must have the form "group:graph". Without a colon, the split at index 1
        	// throws outside any try and the method ends before mailing.
        	String grpGraph = grpGraphName.getGrpGraphName(ad.getId(), ad.getIp(), proxy);	
        	String groupName = grpGraph.split(":")[0];
        	String graphName = grpGraph.split(":")[1];
            // anomalous must parse as an integer. The alert time is formatted with the database
            // input format.
            Alert alert = new Alert(ad.aId, ad.Alert_Type, ad.Status, ad.Tier, ad.Server, groupName, graphName, ad.Severity
                    .toString(), ad.pSev.toString(), Cav.ML.Utility.TimeMorpher.millisToDate(ad.Alert_time.longValue(), Constants.psqlInputFormat), ad.getIncidentId(), ad.Alert_Value, ad.Threshold, ad.Alert_Message, ad.tierIncidentId, ad.rName,ad.Ip,Constants.rcaVersion,Integer.parseInt(ad.anomalous),ad.rcaFlag);
            alertsMailing.add(alert);
        }
        // Recipients come from the alerts alone, because the filter receives a new Incident rather
        // than incidentdb.
        Filter filter = new Filter(alertsMailing, new db.schema.Incident());
        filter.setFilteredMailersEndToEnd();

        //filtered mails are end to end
        HashSet<String> to = filter.getTo();
        HashSet<String> cc = filter.getCc();

        try {
            tm.sendMail(incidentdb, alertsMailing, serverFlag, to, cc, metricMapCache, mailLogger, machineConfigMap, proxy,Constants.connectionTimeoutinmillis);
        } catch (Exception e) {
                        e.printStackTrace();
            }

        try {


            // The file name is appended without a separator, so configFilePath must already end
            // with one.
            service.sendInfoToIntegratedServices(incidentdb, configFilePath + "extensionsConfig", proxy,Constants.connectionTimeoutinmillis);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
