/*
 * Starts one RCA instance for each monitoring node listed in hostRCAMon.conf. For each node not
 * yet running, it loads that node's configuration and starts an alert thread, either the
 * debug-mode processor or the regular getter. It also starts an RCA processing thread and records
 * stats and a running or stopped status. The static collections persist across recursive main
 * calls, so a retry skips running nodes and a failing node causes at most one retry. In debug mode
 * the main thread then logs the live threads every 30 seconds, forever.
 */
package com.dorrerio.autoRca;

import Cav.ML.Utility.Utils;

import com.dorrerio.autoRca.Integrations.StatsInfo.Stats;
import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.AlertGetter;
import com.dorrerio.autoRca.core.DebugModeAlertProcess;
import com.dorrerio.autoRca.core.rca.RCAProcessStack;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Main {

	/**
	 * Filled from the node configuration file split on "|". Entries are merged on every call to
	 * main, including retries.
	 */
	public static final HashMap<String,String> monitoringNodes = new HashMap<>();
	/**
	 * Holds "key|value" strings for nodes whose threads have started. It is checked before
	 * starting, so a retry does not start a node twice.
	 */
	public static final HashSet<String> runningNodes = new HashSet<>();
	public static HashMap<String, String> activenodestatus = new HashMap<>();
	/**
	 * Holds nodes that have already caused a retry. add returns false the second time, which
	 * blocks further retries for that node.
	 */
	public static final HashSet<String> removingrunningnode = new HashSet<>();
	public static void main(String args[]) throws InterruptedException {
		String runningNode = "";
		boolean debugMode = false;
		boolean firstFailure = false;
		try {
			monitoringNodes.putAll(Utils.extractProperties( args[0] +"sysConfig" + File.separator + "hostRCAMon.conf", "\\|")); // monitoringNodes contain List of monitoring
			// Node To run instances of RCA Tool.
			for (Map.Entry<String, String> kVp : monitoringNodes.entrySet()) {				
				runningNode = kVp.getKey() + "|" + kVp.getValue();				
				try {
					if (!runningNodes.contains(runningNode)) {
						Constants nodeConfig = new Constants();
						nodeConfig.init(args[0],kVp.getKey());
						// Constants.debugMode is static, so after the loop it holds the value read
						// after the last node's init.
						debugMode = Constants.debugMode;
						String config = nodeConfig.printInitializeProperty(runningNode, nodeConfig);
						System.out.println("Initialising Rca tool for Node --> ["+ runningNode + "] == \n\n" + config + "");						
						if (Constants.debugMode) {
							Thread alertEngine = new Thread(new DebugModeAlertProcess(nodeConfig));
							alertEngine.setName(runningNode);
							alertEngine.start();
						} else {
							Thread alertEngine = new Thread(new AlertGetter(nodeConfig));
							alertEngine.setName(runningNode);
							alertEngine.start();
						}
						Thread rcaEngine = new Thread(new RCAProcessStack(nodeConfig));
						rcaEngine.setName("RcaProcessStack#" + runningNode);
						rcaEngine.start();
						// A node is marked running only after both of its threads have started.
						runningNodes.add(runningNode);
						Stats.CreateStatsFile(args[0],runningNode);
						Stats.updateStatsInfo(runningNode,"","",args[0]);
						activenodestatus.put(runningNode.split("\\|")[0], "running");
						Constants.rcaEngineLogger.fatal("Initialising Rca tool for Node:- " + kVp.getKey());
					}
				} catch (Exception e) {
					e.printStackTrace();
					Constants.rcaEngineLogger.fatal("Exception in Main."
							+ "Reinitialising Rca tool instances -->" + runningNode);
					// A node failing for the first time is recorded here, which makes the loop end
					// below rerun main once for the remaining nodes.
					firstFailure |= removingrunningnode.add(runningNode);
					runningNodes.remove(runningNode);
					StringWriter stacktrace = new StringWriter();
					PrintWriter pw = new PrintWriter(stacktrace);
					e.printStackTrace(pw);
					System.out.println(stacktrace.toString());
					Stats.CreateStatsFile(args[0],runningNode);
					Stats.updateStatsInfo(runningNode,e.toString(),stacktrace.toString(),args[0]);
					activenodestatus.put(runningNode.split("\\|")[0], "stopped");
				}
			}
			Stats.CreateStatsFile(args[0],"");
			// Runs after the loop, so the active status covers every node handled in this pass.
			Stats.updateActiveStatsInfo(args[0],activenodestatus);			
			if(firstFailure) {
				main(args);
			}	
		}
					
		
		catch (Exception e) {
			e.printStackTrace();
			Constants.rcaEngineLogger.fatal("Exception in Main."
					+ "Reinitialising Rca tool instances -->" + runningNode);
			runningNodes.remove(runningNode);
			System.out.println("currenlty in running state -->"
					+ runningNodes.toString());
			StringWriter stacktrace = new StringWriter();
			PrintWriter pw = new PrintWriter(stacktrace);
			e.printStackTrace(pw);
			System.out.println(stacktrace.toString());
			Stats.CreateStatsFile(args[0], runningNode);
			Stats.updateStatsInfo(runningNode,e.toString(),
					stacktrace.toString(),args[0]);
			activenodestatus.put(runningNode.split("\\|")[0], "stopped");
			// Failures outside the per-node handling also retry once per node name. If the failure
			// comes before the loop sets runningNode, the empty name "" gets that single retry.
			if (removingrunningnode.add(runningNode))
				main(args);
		}

		if (debugMode) {
			while (true) {
				Thread.sleep(30 * 1000);
				Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
				Constants.rcaEngineLogger.debug("Thread running ==" + threadSet.toString());
			}
		}

	}

}
