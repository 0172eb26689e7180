/*
 * Works out, from the referencer's shared node map, which nodes each causer directly affects, and
 * adds grouped nodes back into that map. ParseNodeMapper walks every node and its causers once,
 * building the causer map while grouping node keys by multi key. convertToRcaNodeMapper then turns
 * each non-root group into a node stored under "multi#" plus the multi key, and these are merged
 * into the shared map before the causer map is returned.
 */
package com.dorrerio.autoRca.Integrations.NodeReduction;

import Cav.ML.Utility.Utils;

import com.dorrerio.autoRca.core.rca.ServerRca.Referencer;
import com.dorrerio.autoRca.utility.RcaNode;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParseReduction 
{
	public static HashMap<String, ArrayList<String>> ParseNodeMapper(Referencer referencer)
	{
		HashMap<String,ArrayList<String>> causerskeymap = new HashMap<String, ArrayList<String>>();
		HashMap<String,HashSet<String>> nodeKeysByMultiKey = new HashMap<String,HashSet<String>>();
		ConcurrentHashMap<String, RcaNode> rcaNodeMapper= referencer.getRcaNodeMapper();
		
		String rootNode = "root";
		
		for(String key : rcaNodeMapper.keySet())
		{
			RcaNode rcaChildNode = rcaNodeMapper.get(key);
			
			if(nodeKeysByMultiKey.containsKey(rcaChildNode.getMultiKey()))
			{
				HashSet<String> keys = nodeKeysByMultiKey.get(rcaChildNode.getMultiKey());
				keys.add(rcaChildNode.getKey());
				nodeKeysByMultiKey.put(rcaChildNode.getMultiKey(), keys);
			}
			else
			{
				HashSet<String> keys = new HashSet<String>();
				keys.add(rcaChildNode.getKey());
				nodeKeysByMultiKey.put(rcaChildNode.getMultiKey(), keys);
			}
			
			// Non-root nodes get an entry even when they cause nothing, so a leaf maps to an empty
			// list.
			if(!rcaChildNode.getKey().startsWith(rootNode) && !causerskeymap.containsKey(rcaChildNode.getMultiinstancehashKey()))
				causerskeymap.put(rcaChildNode.getMultiinstancehashKey(), new ArrayList<String>());
			
			for(RcaNode rcaParentNode : rcaChildNode.getCausers())
			{
				// The causer's list is rebuilt as the set union of its earlier list and this
				// child, so a child reached twice is listed once; causer P of children A then B
				// ends holding both A and B, in set order.
				HashSet<String> affected = new HashSet<String>();
				if(!rcaChildNode.getKey().startsWith(rootNode))
					affected.add(rcaChildNode.getMultiinstancehashKey());
				
				if(causerskeymap.containsKey(rcaParentNode.getMultiinstancehashKey()))
					affected.addAll(causerskeymap.get(rcaParentNode.getMultiinstancehashKey()));
				
				// Causers are grouped as well as children, so a key reached only through
				// getCausers still lands in its multi-key group.
				if(nodeKeysByMultiKey.containsKey(rcaParentNode.getMultiKey()))
				{
					HashSet<String> keys = nodeKeysByMultiKey.get(rcaParentNode.getMultiKey());
					keys.add(rcaParentNode.getKey());
					nodeKeysByMultiKey.put(rcaParentNode.getMultiKey(), keys);
				}
				else
				{
					HashSet<String> keys = new HashSet<String>();
					keys.add(rcaParentNode.getKey());
					nodeKeysByMultiKey.put(rcaParentNode.getMultiKey(), keys);
				}
				
				causerskeymap.put(rcaParentNode.getMultiinstancehashKey(), new ArrayList<String>(affected));
			}
		}
		
		// If conversion throws, putAll never runs and the map gains no grouped nodes, but the
		// causer map is still returned.
		try
		{
			HashMap<String, RcaNode> newrcanodemappers = convertToRcaNodeMapper(referencer,nodeKeysByMultiKey);
			referencer.getRcaNodeMapper().putAll(newrcanodemappers);
		}catch(Exception e){}
		return causerskeymap;
	}

	
	private static HashMap<String, RcaNode> convertToRcaNodeMapper(Referencer referencer,
			HashMap<String, HashSet<String>> nodeKeysByMultiKey) throws NoSuchAlgorithmException
	{
		HashMap<String, RcaNode> convertRcaNodeMapper = new HashMap<>();
		
		for(Map.Entry<String, HashSet<String>> entry : nodeKeysByMultiKey.entrySet())
		{
			HashSet<String> vals = entry.getValue();
			HashSet<String> hashKeys = new HashSet<String>();
			ArrayList<RcaNode> nodes = new ArrayList<>();
			
			if(!entry.getKey().contains("root"))
			{
				for(String v : vals)
				{
					nodes.add(referencer.getRcaNodeMapper().get(v));
					hashKeys.add(referencer.getRcaNodeMapper().get(v).getHashKey());
				}
				
				// A single-member group reuses that member's node under the "multi#" key, unless
				// the map already holds the multi key itself, in which case nothing is added.
				if(vals.size() == 1 && !referencer.getRcaNodeMapper().containsKey(entry.getKey()))
				{
					RcaNode newnode = referencer.getRcaNodeMapper().get(vals.stream().findFirst().get());
					convertRcaNodeMapper.put("multi#" + entry.getKey(), newnode);
				}
				else if(vals.size() == 1 && referencer.getRcaNodeMapper().containsKey(entry.getKey()))
				{
					continue;
				}
				else
				{
					// Groups of two or more get a fresh node; the multi key must contain '#', as
					// its first two '#'-separated parts are passed on, and its MD5 hash becomes
					// the node's hash.
					RcaNode newnode = new RcaNode(entry.getKey(), entry.getKey().split("#")[0], entry.getKey().split("#")[1], nodes, hashKeys, "NA", Utils.generateMD5Hash(entry.getKey()));
					convertRcaNodeMapper.put("multi#" + entry.getKey(), newnode);
				}
			}
		}
		
		return convertRcaNodeMapper;
	}
}
