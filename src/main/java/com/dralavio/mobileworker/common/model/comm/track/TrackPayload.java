package com.dralavio.mobileworker.common.model.comm.track;

import com.dralavio.mobileworker.common.model.comm.Payload;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries the worker's location together with extra information.
 */
public class TrackPayload extends Payload {

	private static final long serialVersionUID = -7812991042054764397L;

	private WorkerLocation location;
	private Map<String, String> extraInfo;

	public TrackPayload(WorkerLocation location) {
		// location is stored as given and may be null. No id or creation time is set here.
		this.location = location;
		// extraInfo starts empty, so getExtraInfo never returns null unless setExtraInfo(null) is
		// called.
		extraInfo = new HashMap<String, String>();
	}

	/**
	 * Get worker's last known location
	 * @return Location
	 */
	public WorkerLocation getLocation(){
		return location;
	}

	/**
	 * Set worker's last known location.
	 * 
	 * @param location Location
	 */
	public void setLocation(WorkerLocation location){
		this.location = location;
	}
	
	/**
	 * Get the extra information.
	 * @return extra information
	 */
	public Map<String, String> getExtraInfo(){
		return extraInfo;
	}
	
	/**
	 * Set the extra information.
	 * @param extra additional extra information
	 */
	public void setExtraInfo(Map<String, String> extra){
		// This replaces the map rather than merging into it. A null argument makes getExtraInfo
		// return null.
		this.extraInfo = extra;
	}
}
