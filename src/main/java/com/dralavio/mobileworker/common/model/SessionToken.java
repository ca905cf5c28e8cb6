package com.dralavio.mobileworker.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Session information wrapper
 */
public class SessionToken implements Serializable {

	/**
	 * Changing this breaks deserialization of previously serialized tokens.
	 */
	private static final long serialVersionUID = -6018109273600451383L;
	private String sessionId;
	private HashMap<String, Serializable> config;
	private ArrayList<WorkflowApp> apps;
	
	/**
	 * Get the list of workflow apps.
	 * @return Workflow apps
	 */
	public List<WorkflowApp> getWorkFlowApps(){
		return apps;
	}
	/**
	 * Set the list of workflow apps.
	 * 
	 * @param waList Workflow apps
	 */
	public void setWorkFlowApps(ArrayList<WorkflowApp> waList){
		apps = waList;
	}
	
	/**
	 * Get the session identifier.
	 * 
	 * @return Session id 
	 */
	public String getSessionId(){
		return sessionId;
	}
	/**
	 * Set the session identifier.
	 * 
	 * @param id Session id
	 */
	public void setSessionId(String id){
		sessionId = id;
	}
	
	public Map<String, Serializable> getConfig(){
		return config;
	}
	
	public void setConfig(HashMap<String, Serializable> config){
		this.config = config;
	}
	
	/**
	 * Fetch the configuration values of a specific app, with the
	 * app prefix stripped from the keys.
	 *  
	 * @param waId App id
	 * @return Extracted properties
	 */
	public Map<String, Serializable> fetchWAConfig(String waId){
		Map<String, Serializable> ret = new HashMap<String, Serializable>();

		// The trailing dot keeps app "4" from matching keys of app "42". For example, with waId
		// "42", "workermanager.app.42.url" becomes "url".
		String pref = "workermanager.app." + waId + ".";
		// config must be set first. Keys from other apps are skipped, and a new map is returned,
		// empty when nothing matches.
		for (Map.Entry<String, Serializable> e : config.entrySet()){
			if (e.getKey().startsWith(pref)){
				ret.put(e.getKey().substring(pref.length()), e.getValue());
			}
		}
		return ret;
	}
}
