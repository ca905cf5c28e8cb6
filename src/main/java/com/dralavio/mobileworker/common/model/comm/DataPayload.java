package com.dralavio.mobileworker.common.model.comm;

import java.util.HashMap;
import java.util.Map;

/**
 * A holder for untyped data.
 */
public class DataPayload extends Payload{

	
	private static final long serialVersionUID = -789392074686780431L;
	
	private Map<String, Object> dataMap;
	
	
	private ObjectPayload extraPayload;

	/**
	 * Default constructor. Instantiates the data map.
	 */
	public DataPayload(){
		// The map exists from construction, so addToMap works at once. extraPayload stays null
		// until it is set.
		dataMap = new HashMap<String, Object>();
	}

	/**
	 * Get the extra payload.
	 * @return Extra payload
	 */
	public ObjectPayload getExtraPayload() {
		return extraPayload;
	}

	public void setExtraPayload(ObjectPayload extraPayload) {
		this.extraPayload = extraPayload;
	}
	
	/**
	 * Get the data held by this payload.
	 * 
	 * @return Payload data
	 */
	public Map<String, Object> getDataMap() {
		
		return dataMap;
	}
	
	/**
	 * Add an untyped value to the container.
	 * 
	 * @param key Identifier.
	 * @param value Value.
	 * @return Old value (if the key did exist).
	 */
	public Object addToMap(String key, Object value){
		// Returns the previous value, or null. Null is also returned when the key was mapped to
		// null.
		return dataMap.put(key, value);
	}
	
	/**
	 * Adds all elements from the input Map to the already existing Map in the payload.
	 * @param input Map to add.
	 */	
	public <T>void addToMap(Map<String,T> input) {
		// Entries from input overwrite existing values under the same keys.
		dataMap.putAll(input);		
	}	
	
}
