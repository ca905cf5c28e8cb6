package com.dralavio.mobileworker.common.model.comm;

import java.io.Serializable;
import java.util.Collection;

/**
 * A basic container for data. All fields should be serializable. Consider
 * this to be the basic data encapsulation wrapper in SynWorker.
 */
public abstract class Payload implements Serializable {

	/**
	 * Changing this breaks deserialization of previously serialized payloads.
	 */
	private static final long serialVersionUID = 4392376587609284905L;

	private String id;

	/**
	 * A boxed Long, so null means no creation time was set.
	 */
	private Long creationTime;
	
	private String owner;
	
	/**
	 * Package-private, so it is reachable by classes in this package without the accessors.
	 */
	Collection<AttachmentDescriptor> attachmentDescriptors;

	/**
	 * Creates a new empty payload.
	 */
	public Payload(){}

	/**
	 * Creates a new payload and copies over the id and attachment
	 * descriptors of another payload.
	 * @param p Payload to base this one on.
	 */
	public Payload(final Payload p){
		// owner and creationTime are not copied.
		this.id = p.id;
		// The descriptor collection is shared by reference. Changes made through one payload are
		// seen by the other.
		this.attachmentDescriptors = p.attachmentDescriptors;
	}

	/**
	 * Get the payload identifier
	 * @return Payload id
	 */
	public String getId(){
		return id;
	}

	/**
	 * Set the payload identifier.
	 * @param id Payload id
	 */
	public void setId(String id){
		this.id = id;
	}

	/**
	 * Get the time when the payload object was created
	 * @return Creation tme in milliseconds since Unix epoch
	 */
	public Long getCreationTime(){
		return creationTime;
	}

	/**
	 * Set the payload creation time.
	 * @param creationTime Creation time in milliseconds since Unix epoch
	 */
	public void setCreationTime(Long creationTime) {
		this.creationTime = creationTime;
	}



	/**
	 * Get all the attachments descriptors that are associated with this payload
	 * @return Attachment descriptors
	 */
	public Collection<AttachmentDescriptor> getAttachmentDescriptors(){
		return attachmentDescriptors;
	}
	/**
	 * Sets all the attachment descriptors that are associated with this payload
	 * @param descriptors Attachment descriptors
	 */
	public void setAttachmentDescriptors(Collection<AttachmentDescriptor> descriptors){
		this.attachmentDescriptors = descriptors;
	}

	public String getOwner() {
		return owner;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
}
