/*
 * Declares a source that loads samples with fetchData and returns them as nested maps.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.fetch.resJson.SampleData;

import java.util.ArrayList;
import java.util.HashMap;

public interface DataFetch {
  public HashMap<String, HashMap<String, ArrayList<SampleData>>> getSampleData();

  public  void fetchData();
  
}
