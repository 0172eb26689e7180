/*
 * Sends an incident to each alert or ticket service enabled by a JSON file in a config folder. The
 * static services map, shared by every Service instance, is filled from that folder by a call that
 * finds it empty, then sendInfoToIntegratedServices picks an extension for each entry by
 * lower-cased service name. Each execute method builds one extension, applies proxy and timeout
 * settings, hands it the incident and that service's config, and logs and swallows any failure, so
 * one failing service does not stop the rest.
 */
package com.dorrerio.autoRca.Integrations.RestServices;

import Cav.ML.Utility.Utils;

import com.dorrerio.Extensions.CiscoSpark;
import com.dorrerio.Extensions.MicrosoftTeams;
import com.dorrerio.Extensions.PagerDuty;
import com.dorrerio.Extensions.ServiceData;
import com.dorrerio.Extensions.ServiceNow;
import com.dorrerio.Extensions.Slack.Slack;
import com.google.gson.JsonObject;

import db.schema.Incident;

import java.io.File;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Service 
{
	private static final Logger serviceLogger = Logger.getLogger("ServiceLogger");
	/**
	 * Maps the servicename from each enabled config file to that file's full JSON; the key keeps
	 * the case written in the file.
	 */
	public static HashMap<String,JsonObject> services =new HashMap<String,JsonObject>();
  
	public void sendInfoToIntegratedServices(Incident incident,String configFilepath,Proxy proxy,Integer connectiontimeoutmillis) 
	{
		// When no file enables a service the map stays empty, so the folder is read again on the
		// next call.
		if(services.isEmpty()) //to read enable services only first time
			checkEnableServices(configFilepath);
		 
		for(Map.Entry<String, JsonObject> en : services.entrySet())
		{
			// Lower-casing lets names such as "Slack" or "SLACK" match; any other name only prints
			// a message and is skipped.
			String serviceName = en.getKey().toLowerCase();
			switch(serviceName)
			{ 
				case "slack" :
					executeSlackExtension(incident,en.getValue(),proxy,connectiontimeoutmillis);
					break;
				case "ciscospark" :
					executeCiscoSparkExtension(incident,en.getValue(),proxy,connectiontimeoutmillis);
				    break;
				case "microsoftteams" :
					executeTeamsExtension(incident,en.getValue(),proxy,connectiontimeoutmillis);
					break;
				case "pagerduty" : 
					executePagerDutyExtension(incident,en.getValue(),proxy,connectiontimeoutmillis);
					break;
				case "servicenow" :
					executeServiceNowExtension(incident,en.getValue(),proxy,connectiontimeoutmillis);
					break;
				default: System.out.println("please check service name");
			}
		}
	}
	
	/**
	 * Reads each regular file in the folder as JSON. Each file needs EnableService and, when
	 * enabled, servicename. A later file with the same servicename replaces the earlier one. A
	 * missing folder loads nothing. A file that fails to load is skipped.
	 */
	private void checkEnableServices(String configFilepath) 
	{
		try
		{
			File folder = new File(configFilepath);
			if(folder.exists())
			{
				File[] listOfFiles = folder.listFiles(); 
				// listFiles returns files in no set order, so which of two files with the same
				// servicename wins depends on the file system.
				for (int i = 0;i<listOfFiles.length; i++) 
			    {
					if (listOfFiles[i].isFile()) 
					{
						String fileName = listOfFiles[i].getName();
						String filepath = configFilepath+"/"+fileName;
						try
						{
						   JsonObject config = Utils.readFileasJson(filepath);
						   if(config.get("EnableService").getAsBoolean())
						   {
							   String sname = config.get("servicename").getAsString();
							   services.put(sname, config);  
						   }
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					} 
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	} 
	
	/**
	 * Delivers to ServiceNow; the Slack, Teams, PagerDuty and Cisco Spark methods below follow the
	 * same steps with their own extension class.
	 */
	public void executeServiceNowExtension(Incident incident,JsonObject con,Proxy proxy,Integer connectiontimeout) 
	{
		try
		{
			serviceLogger.info("exceuteServiceNow Method started....");
			ServiceData sdata  = new ServiceNow();
			// Settings are applied when either value is given, so the extension receives null for
			// the one left out.
			if(proxy!=null || connectiontimeout!=null)
				sdata.initConnectionConfig(proxy, connectiontimeout);
			// The config passed is the whole JSON of that service's file, and the shared
			// serviceLogger is handed to the extension.
			sdata.processIncident(incident,con,serviceLogger);
			// Reached only when processIncident returns without throwing.
			serviceLogger.info("Incident id :--- "+incident.getId() + "message sent successfully ");
			System.out.println("Message Sent to ServiceNow");
			
		}
		catch(Exception e)
		{
			// The failure is logged by incident id and not rethrown, so the caller's loop moves on
			// to the next service.
			serviceLogger.error("Incident id :--- "+incident.getId() + "message  failed ");
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as executeServiceNowExtension, with the Slack extension.
	 */
	public void executeSlackExtension(Incident incident,JsonObject con,Proxy proxy,Integer connectiontimeout) 
	{
		try
		{
			serviceLogger.info("exceuteSlack Method started....");
			ServiceData sdata  = new Slack();
			if(proxy!=null || connectiontimeout!=null)
				sdata.initConnectionConfig(proxy, connectiontimeout);
			sdata.processIncident(incident,con,serviceLogger);
			serviceLogger.info("Incident id :--- "+incident.getId() + "message sent successfully ");
			System.out.println("Message Sent to Slack");
		}
		catch(Exception e)
		{
			serviceLogger.error("Incident id :--- "+incident.getId() + "message  failed ");
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as executeServiceNowExtension, with the Microsoft Teams extension.
	 */
	public void executeTeamsExtension(Incident incident,JsonObject con,Proxy proxy,Integer connectiontimeout) 
	{
		try
		{
			serviceLogger.info("exceuteTeams Method started....");
			ServiceData sdata  = new MicrosoftTeams();
			if(proxy!=null || connectiontimeout!=null)
				sdata.initConnectionConfig(proxy, connectiontimeout);
			sdata.processIncident(incident,con,serviceLogger);
			serviceLogger.info("Incident id :--- "+incident.getId() + "message sent successfully ");
			System.out.println("Message Sent to Teams"); 
		}
		catch(Exception e)
		{
			serviceLogger.error("Incident id :--- "+incident.getId() + "message  failed ");
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as executeServiceNowExtension, with the PagerDuty extension.
	 */
	public void executePagerDutyExtension(Incident incident,JsonObject con,Proxy proxy,Integer connectiontimeout) 
	{
		try
		{
			serviceLogger.info("exceutePagerDuty Method started....");
			ServiceData sdata  = new PagerDuty();
			if(proxy!=null || connectiontimeout!=null)
				sdata.initConnectionConfig(proxy, connectiontimeout);
			sdata.processIncident(incident,con,serviceLogger);
			serviceLogger.info("Incident id :--- "+incident.getId() + "message sent successfully ");
			System.out.println("Message Sent to PagerDuty");
	
		}
		catch(Exception e)
		{
			serviceLogger.error("Incident id :--- "+incident.getId() + "message  failed ");
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as executeServiceNowExtension, with the Cisco Spark extension.
	 */
	public void executeCiscoSparkExtension(Incident incident,JsonObject con,Proxy proxy,Integer connectiontimeout) 
	{
		try
		{
			serviceLogger.info("exceuteCiscoSpark Method started....");
			ServiceData sdata  = new CiscoSpark();
			if(proxy!=null || connectiontimeout!=null)
				sdata.initConnectionConfig(proxy, connectiontimeout);
			sdata.processIncident(incident,con,serviceLogger);
			serviceLogger.info("Incident id :--- "+incident.getId() + "message sent successfully ");
			System.out.println("Message Sent to CiscoSpark");
		}
		catch(Exception e)
		{
			serviceLogger.error("Incident id :--- "+incident.getId() + "message  failed ");
			e.printStackTrace();
		}
	}
}
