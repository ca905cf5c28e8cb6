package com.dralavio.mobileworker.common.model.comm;

/**
 * A basic payload. Contains an object intended for a single message.
 */
public class ObjectPayload extends Payload{
	
	private static final long serialVersionUID = 2158911389636342843L;
	private Object message;
	
	/**
	 * Default constructor
	 */
	public ObjectPayload(){}
	
	/**
	 * Constructor with single object.
	 * 
	 * @param data Payload object
	 */
	public ObjectPayload(Object data){
		message = data;
	}
	
	/**
	 * Constructor with another payload. Simplified copy.
	 * 
	 * @param p Payload
	 */
	public ObjectPayload(ObjectPayload p){
		// The super constructor copies only id and attachment descriptors, so owner and creation
		// time start unset.
		super(p);
		// The message object is shared, not cloned.
		message = p.message;
	}
	
	/**
	 * Get the payload object.
	 * @return Payload object
	 */
	public Object getMessage() {
		return message;
	}
	
	public void setMessage(Object p) {
		message = p;
	}
	
}
