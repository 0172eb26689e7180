package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import java.util.ArrayList;
import java.util.HashSet;

public class RcaNode {
  public String key;
  public String hashKey;
  public String multiinstanceKey="NA";
  public String multiinstancehashKey;
  public HashSet<String> multiinstKeys=new HashSet<String>();
  public String metId;
  public String metName;
  public String vector;
  public SampleData data;
  public boolean explored;
  public ArrayList<RcaNode> causers;

  /**
   * data stays null, explored stays false, and causers starts as a new empty list.
   */
  public RcaNode(String key,String metName,String vector,ArrayList<RcaNode> causers,HashSet<String> multinstKeys,String hashKey,String mhashKey) {
    this.key = key;
    this.metName=metName;
    this.vector = vector;
    this.multiinstKeys=multinstKeys;
    this.hashKey=hashKey;
    this.metId = "NA";
    this.causers = new ArrayList<RcaNode>();
    this.hashKey=hashKey;
    this.multiinstancehashKey=mhashKey;
    this.multiinstanceKey="NA";    
  }
  
  // Cuts the vector part of the key down to its first three levels
  private String  check(String key)
  {
    // The key must hold a '#'. Otherwise metrics[1] throws, and the constructor falls back to the
    // full key.
    String metrics[] = key.split("#");
    String vecs[] = metrics[1].split(">");
    // For example, "g#a>b>c>d" becomes "g#a>b>c", while "g#a>b>c" is returned unchanged.
    if(vecs.length>=4)
    {
      String k= metrics[0]+"#"+vecs[0]+">"+vecs[1]+">"+vecs[2];
      return k;
    }
    else
      return key;
  }
  
  
  /**
   * hashKey is the MD5 of key, or the raw key if hashing throws.
   */
  public RcaNode(String metId, String metName, String vector, SampleData data, String key) {
    this.metId = metId;
    this.metName=metName;
    this.vector = vector;
    this.data = data;
    this.explored = false;

    this.causers = new ArrayList<RcaNode>();
    this.key = key;

    try {
      this.hashKey=Utils.generateMD5Hash(key);
    } catch (Exception e) {
      this.key=key;
      this.hashKey=key;
      e.printStackTrace();
    }
    
    // A separate try keeps hashKey intact if this step fails. mKey is stored only after its hash
    // succeeds. Both fields therefore hold either the trimmed key and its hash, or the raw key.
    try {
      //convert  key  to multi instanement Type
      String mKey=check(key);
      this.multiinstancehashKey=Utils.generateMD5Hash(mKey);  
      this.multiinstanceKey=mKey;
    } catch (Exception e) {
      this.multiinstancehashKey=key;
      this.multiinstanceKey=key;
      e.printStackTrace();
    }
    
  }

  /**
   * Shares data and the causers list with the source. multiinstanceKey goes back to "NA" and
   * multiinstancehashKey to null.
   */
  public RcaNode(RcaNode rcaNode) {
    this.metId = rcaNode.getMetId();
    this.metName = rcaNode.getMetName();
    this.vector = rcaNode.getVector();
    this.data = rcaNode.getData();
    this.explored = rcaNode.isExplored();
    this.causers = rcaNode.getCausers();
    this.key = rcaNode.getKey();
    this.hashKey=rcaNode.getHashKey();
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
   * Appends to the current list. The given list itself is not kept.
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
   * Equality is by identity, so nodes with equal keys are still distinct in sets and maps.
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

  public void setMultiinstKeys(HashSet<String> multiinstKeys) {
    this.multiinstKeys = multiinstKeys;
  }
  
  
}
