/*
 * Keeps per-node status files and one active-node status file in an ActiveNodeConfig folder under
 * a config path. CreateStatsFile makes the folder and empty files, while updateStatsInfo and
 * updateActiveStatsInfo overwrite them with pretty-printed JSON. Paths are joined by plain
 * concatenation, so the config path must end in a separator.
 */
package com.dorrerio.autoRca.Integrations.StatsInfo;

import com.dorrerio.autoRca.constants.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

public class Stats 
{
	public static void CreateStatsFile(String configPath,String runningNode)
	{
		String directoryName = configPath + "ActiveNodeConfig";
		File directory = new File(directoryName);
	    if (! directory.exists()){
	        // mkdir creates only the last folder level, so the config path itself must already
	        // exist.
	        directory.mkdir();
	    }
	    
	    // An empty runningNode means the active-node status file is wanted instead of a per-node
	    // one.
	    if(!"".equals(runningNode))
	    {
	    	String splitter = ":";
	    	// Only the part before the first colon names the file, so "host1:8080" gives
	    	// nodeInfo_host1.json.
	    	String[] nodeParts = runningNode.split(splitter);
	    	String filename = directoryName+"/nodeInfo_"+nodeParts[0]+".json";
	    	File f = new File(filename);
	    	try
	    	{
	        if(!f.exists()){
	              boolean result = f.createNewFile();
	              if(result){
	               System.out.println(filename + " created");
	              }
	             }
	    	}catch(Exception e){}
	    }
	    else
	    {
	    	try 
	    	{
				String filename = directoryName+"/activenodeStatus.json";
				File f = new File(filename);
		    	if(!f.exists())
		    		f.createNewFile();
			} 
	    	catch (Exception e) {}
	    }
	}
	
	public static void updateStatsInfo(String runningNode,String exceptiontype, String stacktrace,String path)
	{
		 String node[] = runningNode.split(":");
		 ActiveNodeSchema schema;
		 
		 // The status is "running" only when both strings are empty; any exception type or stack
		 // trace marks the node "stopped".
		 if("".equals(exceptiontype) && "".equals(stacktrace))
			 schema = new ActiveNodeSchema(node[0],"running","","");
		 else schema = new ActiveNodeSchema(node[0],"stopped",exceptiontype,stacktrace);
		 
		 Gson gson = new GsonBuilder().setPrettyPrinting().create();
		 String str = gson.toJson(schema);
		 writeintoFile(str,node[0],path);
	 }
	
	 public static void writeintoFile(String s, String filename,String filepath) 
	 {
			 String file = filepath+"ActiveNodeConfig/nodeInfo_"+filename.split(":")[0]+".json";
			 try 
			 {
				// FileWriter without append replaces any earlier content, so the file holds only
				// the latest status.
				FileWriter writer = new FileWriter(file);
			    BufferedWriter buffer = new BufferedWriter(writer);
			    
			    buffer.write(s);
			    buffer.close();
			 }
			 catch(Exception e)
			 {
				 Constants.rcaEngineLogger.info("Failed to write status info in file,filename -- "+filename+".json");
			 }
		 }
	 
	 public static void updateActiveStatsInfo(String filepath,HashMap<String,String> activenodestatus)
	 {
		 String file = filepath+"ActiveNodeConfig/activenodeStatus.json";
		 Gson gson = new GsonBuilder().setPrettyPrinting().create();
		 String s = gson.toJson(activenodestatus);
		 try 
		 {
			FileWriter writer = new FileWriter(file);
		    BufferedWriter buffer = new BufferedWriter(writer);
		    buffer.write(s);
		    buffer.close();
		 }
		 catch(Exception e)
		 {
			 Constants.rcaEngineLogger.info("Failed to write status info in file,filename -- activenodeStatus.json");
		 }
	}
}
