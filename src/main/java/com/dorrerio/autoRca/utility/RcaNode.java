/*
 * Node of a causal graph of metrics, each node listing the nodes that cause it. The full key is
 * MD5-hashed into hashKey, and a multi-instance key cut to three vector levels is hashed into
 * multiinstancehashKey. If hashing fails, both fall back to the raw key. The explored flags mark
 * nodes already visited by traversals. equals and hashCode stay identity-based, and toString
 * guards against cycles through causers.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class RcaNode {
	
	public String key;
	public String metId;
	public String metName;
	public String vector;
	public String hierComponent;
	public SampleData data;
	public boolean explored;
	/**
	 * Each constructor except the no-argument one starts this as a new empty list.
	 */
	public ArrayList<RcaNode> causers ;
	public String hashKey;
	public String multiinstancehashKey;
	public HashSet<String> multiinstKeys=new HashSet<String>();
	public String multiinstanceKey="NA";
	public String hComp;
	/**
	 * Concurrent map, so several threads can put causal-chance values for this node at the same
	 * time.
	 */
	public ConcurrentHashMap<String, Double> causalChanceMap=new ConcurrentHashMap<String, Double>();
	public ArrayList<String> attrList=new ArrayList<>();
	
	public boolean exploredForProbablePath;
	
	public RcaNode(){
		
	}
	
	/**
	 * The causers argument is not used: the node starts with an empty list. data stays null, and
	 * metId and multiinstanceKey are set to "NA" even when a multi-instance hash key is given.
	 */
	public RcaNode(String key,String metName,String vector,ArrayList<RcaNode> causers,HashSet<String> multiinstKeys,String hashKey,String multiinstancehashKey){
		this.key=key;
		this.metName=metName;
		this.vector=vector;
		this.multiinstKeys=multiinstKeys;
		this.hashKey=hashKey;
		metId = "NA";
		this.causers = new ArrayList<RcaNode>();
		this.multiinstancehashKey=multiinstancehashKey;
		this.multiinstanceKey="NA";
		
	}
	
	// reduce the key's vector to its first three levels when it has four or more
	private String trimToThreeLevels(String key) {
		
		String keyParts[] = key.split("#");
		String vecs[] = keyParts[1].split(">");
		if (vecs.length >= 4) {
			return keyParts[0] + "#" + vecs[0] + ">" + vecs[1] + ">" + vecs[2];
		}

		return key;
	}

	public RcaNode(String metId, String metName, String vector, SampleData data, String key) {
		this.metId = metId;
		this.metName = metName;
		this.vector = vector;
		this.data = data;
		this.explored = false;
		this.causers = new ArrayList<RcaNode>();
		this.key = key;
		this.exploredForProbablePath=false;
		try {
			// If hashing throws, hashKey becomes the raw key, so the field is never left unset.
			this.hashKey = (Utils.generateMD5Hash(key));
		} catch (Exception e) {
			this.key = key;
			this.hashKey =key;
			e.printStackTrace();
		}
		
		// A key without '#', or a null key, throws inside trimToThreeLevels, and the catch then
		// uses the full key for both multi-instance fields.
		try {
			String mKey=trimToThreeLevels(key);
			this.multiinstancehashKey = Utils.generateMD5Hash(mKey);
			this.multiinstanceKey=mKey;
			
		} catch (Exception e) {
			this.multiinstancehashKey = key;
			this.multiinstanceKey =key;
			e.printStackTrace();
		}
		
	}

	/**
	 * Shallow copy: causers, causalChanceMap and attrList are the same objects as in the source,
	 * so changing them through one node changes the other. The multi-instance fields and
	 * hierComponent are not copied and keep their field defaults.
	 */
	public RcaNode(RcaNode rcaNode) {
		this.metId = rcaNode.getMetId();
		this.metName = rcaNode.getMetName();
		this.vector = rcaNode.getVector();
		this.data = rcaNode.getData();
		this.explored = rcaNode.isExplored();
		this.causers = rcaNode.getCausers();		
		this.key = rcaNode.getKey();
		this.hashKey = rcaNode.getHashKey();
		this.hComp = rcaNode.gethComp();
		this.causalChanceMap=rcaNode.getCausalChanceMap();
		this.attrList=rcaNode.attrList;
		this.exploredForProbablePath=rcaNode.isExploredForProbablePath();
		
	}
	
	public String gethComp() {
		return hComp;
	}

	public void sethComp(String hComp) {
		this.hComp = hComp;
	}

	public boolean isExplored() {
		return explored;
	}

	public void setExplored(boolean explored) {
		this.explored = explored;
	}

	public String getMetId() {
		return metId;
	}

	public void setMetId(String metId) {
		this.metId = metId;
	}

	/**
	 * Instance flag read and set only by toString, with no synchronization.
	 */
	private boolean toStringInProgress = false;


	public String getMetName() {
		return metName;
	}

	public void setMetName(String metName) {
		this.metName = metName;
	}

	public String getVector() {
		return vector;
	}

	public void setVector(String vector) {
		this.vector = vector;
	}

	public SampleData getData() {
		return data;
	}

	public void setData(SampleData data) {
		this.data = data;
	}

	public ArrayList<RcaNode> getCausers() {
		return causers;
	}

	/**
	 * Appends to the current list instead of replacing it, so calling it twice keeps both sets of
	 * causers, duplicates included.
	 */
	public void setCausers(ArrayList<RcaNode> causers) {
		this.causers.addAll(causers);
	}
	
	public String getKey() {
		return key;
	}

	public String getHashKey() {
		return hashKey;
	}
	
	public String getMultiKey() {
		return multiinstanceKey;
	}

	/**
	 * Identity hash and equality: two nodes with the same key stay distinct in sets and maps, and
	 * a copy is never equal to its source.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

	public String getMultiinstancehashKey() {
		return multiinstancehashKey;
	}

	public HashSet<String> getMultiinstKeys() {
		return multiinstKeys;
	}
	
	
	public String getHierComponent() {
		return hierComponent;
	}

	public void setHierComponent(String hierComponent) {
		this.hierComponent = hierComponent;
	}

	public void setMultiinstKeys(HashSet<String> multiinstKeys) {
		this.multiinstKeys = multiinstKeys;
	}

	public ConcurrentHashMap<String, Double> getCausalChanceMap() {
		return causalChanceMap;
	}

	public void setCausalChanceMap(ConcurrentHashMap<String, Double> causalChanceMap) {
		this.causalChanceMap = causalChanceMap;
	}
	
	

	public ArrayList<String> getAttrList() {
		return attrList;
	}

	public void setAttrList(ArrayList<String> attrList) {
		this.attrList = attrList;
	}

	public boolean isExploredForProbablePath() {
		return exploredForProbablePath;
	}

	public void setExploredForProbablePath(boolean exploredForProbablePath) {
		this.exploredForProbablePath = exploredForProbablePath;
	}


	/**
	 * Printing causers calls each causer's toString in turn. If node A leads back to itself
	 * through B, A's flag is still set, so A prints as "RcaNode{Recursive reference}" inside B's
	 * text. The finally block clears the flag even if building the string throws.
	 */
	@Override
    public String toString() {
        if (toStringInProgress) {
            return "RcaNode{Recursive reference}";
        }

        try {
            toStringInProgress = true;

            final StringBuilder sb = new StringBuilder("RcaNode{");
            sb.append("key='").append(key).append('\'');
            sb.append(", metId='").append(metId).append('\'');
            sb.append(", metName='").append(metName).append('\'');
            sb.append(", vector='").append(vector).append('\'');
            sb.append(", data=").append(data);
            sb.append(", explored=").append(explored);
            sb.append(", causers=").append(causers);
            sb.append(", hashKey='").append(hashKey).append('\'');
            sb.append(", multiinstancehashKey='").append(multiinstancehashKey).append('\'');
            sb.append(", multiinstKeys=").append(multiinstKeys);
            sb.append(", multiinstanceKey='").append(multiinstanceKey).append('\'');
            sb.append(", hComp='").append(hComp).append('\'');
            sb.append(", causalChanceMap='").append(causalChanceMap).append('\'');
            sb.append(", attrList='").append(attrList).append('\'');
            sb.append(", exploredForProbablePath=").append(exploredForProbablePath);
            sb.append('}');
            return sb.toString();
        } finally {
            toStringInProgress = false;
        }
    }
}
