package com.dorrerio.autoRca.core;

import Cav.ML.Utility.TimeMorpher;

import com.dorrerio.autoRca.constants.Constants;
import com.dorrerio.autoRca.core.knowledgebase.MetricCache;
import com.dorrerio.autoRca.utility.Cache;
import com.dorrerio.autoRca.utility.DbRca;
import com.dorrerio.autoRca.utility.DbRcaNode;
import com.dorrerio.autoRca.utility.RcaNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphRCA {

	HashMap<String, ArrayList<String>> adjList = new HashMap<>();
	ArrayList<String> roots = new ArrayList<>();
	HashMap<String, String> hashToKeyMap = new HashMap<>();
	String incidentType = "";

	/**
	 * Builds an adjacency list mapping each causer hash key to the hash keys of the nodes it affects.
	 *
	 * @param rcaNodeMapper
	 * @return adjacency list keyed by hash key
	 */

	public HashMap<String, ArrayList<String>> getGraphAdj(ConcurrentHashMap<String, RcaNode> rcaNodeMapper) {

		// Maps each causer hash key to the hash keys it affects. Nodes whose key starts with
		// "root" never appear as affected. Every other node always gets an entry, which is empty
		// if it causes nothing.
		HashMap<String, ArrayList<String>> adjList = new HashMap<>();
		String rootNode = "root";
		for (String key : rcaNodeMapper.keySet()) {
			RcaNode rcaChildNode = rcaNodeMapper.get(key);
			//add child if it does not start with root. below breakdown checks will be only for L1 nodes
			if (!rcaChildNode.getKey().startsWith(rootNode) && !adjList.containsKey(rcaChildNode.getHashKey())) {
				adjList.put(rcaChildNode.getHashKey(), new ArrayList<String>());
			}
			// set causer of this child. Each causer father may already be added in
			// below operation checks and  will add those using hashkey
			for (RcaNode rcaParentNode : rcaChildNode.getCausers()) {
				// Merges this child into the list already stored for the causer, so a child
				// reached twice is listed only once. List order is not kept.
				HashSet<String> affected = new HashSet<>();
				// if child does not start with root
				if(!rcaChildNode.getKey().startsWith(rootNode)){
				    //add child
					affected.add(rcaChildNode.getHashKey());
				}
				//if father already exists
				if (adjList.containsKey(rcaParentNode.getHashKey()))
                    affected.addAll(adjList.get(rcaParentNode.getHashKey()));

				adjList.put(rcaParentNode.getHashKey(), new ArrayList<String>(affected));

			}
		}
		return adjList;
	}

	/**
	 * Builds the nodes to persist, keyed by hash key. A "root" node is not stored itself, only its
	 * causers. Nodes that share a hash key overwrite each other.
	 */
	public DbRca getGraphNodes(ConcurrentHashMap<String, RcaNode> rcaNodeMapper) {
		HashMap<String, DbRcaNode> data = new HashMap<>();
		//convert rca node mapper to component of dbrca to persist data

		for (String key : rcaNodeMapper.keySet()) {
			RcaNode rcaNode = rcaNodeMapper.get(key);
			//for the root node, adds all the causers of root in hashmap

			if (rcaNode.getKey().startsWith("root")){
				ArrayList<RcaNode> causers = rcaNode.getCausers();
				for (RcaNode node : causers) {
					data.put(node.getHashKey(), getDBRcaNode(node));
				}
			}else if(key.startsWith("multi#")){
                data.put(rcaNode.getMultiinstancehashKey(), getDBRcaNode(rcaNode));
            }

			else {
				data.put(rcaNode.getHashKey(), getDBRcaNode(rcaNode));
			}
		}
		
		// The cache is found by thread name, so this must run on the thread whose cache entry was
		// filled. A missing entry throws here.
		Cache cache = MetricCache.dataCache.get(Thread.currentThread().getName());
		
		DbRca dbRca = new DbRca(TimeMorpher.millisToDate(cache.getBoundStartTime(), Constants.INPUTFORMAT),
				TimeMorpher.millisToDate(cache.getBoundEndTime(), Constants.INPUTFORMAT), data);
		return dbRca;

	}

	private DbRcaNode getDBRcaNode(RcaNode rcaNode) {
		DbRcaNode dbRcaNode = new DbRcaNode();
		try {
			dbRcaNode.setVector(rcaNode.getVector());
			// metName must be "group:graph". Without a colon, the outer catch returns the node
			// with only the vector and group set.
			String[] metNameArr = rcaNode.getMetName().split(":");
			dbRcaNode.setGroup(metNameArr[0]);
			dbRcaNode.setGraph(metNameArr[1]);
			try {
				// Any failure here, including a metId with no "_", overwrites all four fields with
				// "NA".
				String[] metIdArr = rcaNode.getMetId().split("_");
				dbRcaNode.setGroupId(metIdArr[0]);
				dbRcaNode.setGraphId(metIdArr[1]);
				dbRcaNode.setTimeStamp(rcaNode.getData().getTimeStampStr());
				dbRcaNode.setValue(String.valueOf(rcaNode.getData().getGraphVal()));
			} catch (Exception e) {
				dbRcaNode.setGraphId("NA");
				dbRcaNode.setGroupId("NA");
				dbRcaNode.setTimeStamp("NA");
				dbRcaNode.setValue("NA");
			}
			if (rcaNode.getKey().startsWith("GB")) {
				dbRcaNode.setIntegratioNodeDesc(rcaNode.getKey());
			} else {
				dbRcaNode.setIntegratioNodeDesc("NA");
			}
			dbRcaNode.setMultiInstanceKeyList(rcaNode.getMultiinstKeys());
		} catch (Exception e) {
			System.out.println("Found Exception in DBRCANODE");
			e.printStackTrace();
		}
		return dbRcaNode;
	}

	/**
	 * A root is a key that appears in no affected list and has at least one child; {A:[B], B:[C],
	 * C:[]} gives [A].
	 */
	public static ArrayList<String> getRoot(HashMap<String, ArrayList<String>> adjList) {
		ArrayList<String> rootList = new ArrayList<>();

		for (Map.Entry<String, ArrayList<String>> entry : adjList.entrySet()) {
			String candidateRoot = entry.getKey();// get dependent
			boolean root = checkIfRoot(candidateRoot, adjList);
			if (root) {
				rootList.add(candidateRoot);
			}
		}

		return rootList;
	}

	private static boolean checkIfRoot(String candidateRoot, HashMap<String, ArrayList<String>> adjList) {
		for (Map.Entry<String, ArrayList<String>> entry : adjList.entrySet()) {
			ArrayList<String> children = entry.getValue();
			if (children.contains(candidateRoot)) // if candidate is child
				// it is not a root
				return false;
		}
		return (adjList.get(candidateRoot).size() >= 1) ? (true) : (false);
	}

	//key of this map will be hashKey generated from group,graphName,id n all
	public HashMap<String, RcaNode> getRcaNodeMapperHashasKey(ConcurrentHashMap<String, RcaNode> rcaNodeMapper) {
		HashMap<String, RcaNode> rcaNodeMap = new HashMap<>();
		for (Map.Entry<String, RcaNode> entry : rcaNodeMapper.entrySet()) {
			// Any key that contains "multi" counts here, which is wider than the "multi#" prefix
			// check in getGraphNodes.
			if(!entry.getKey().contains("multi"))//add normal Rca Node which is not multi
				rcaNodeMap.put(entry.getValue().getHashKey(), new RcaNode(entry.getValue()));
			else
				rcaNodeMap.put(entry.getValue().getMultiinstancehashKey(), new RcaNode(entry.getValue()));
		}
		return rcaNodeMap;
	}
}
