package com.dralavio.mobileworker.common.model.comm;

/**
 * Payload container for a printer report message.
 */
public class PrintReportPayload extends Payload {

	private static final long serialVersionUID = 6599702244455772122L;
	private String jobId;
	private String additionalData;
	/**
	 * Stays 0 unless setPrintStatus is called.
	 */
	private int printStatus = 0;
	private String vendorReasonCode;
	private String vendorReasonDescription;
	
	public PrintReportPayload(){
		// Every report is stamped with its construction time. All reports carry the same fixed id
		// "printReport", so that id cannot tell reports apart.
		setCreationTime(System.currentTimeMillis());
		// This id can later be replaced through setId.
		setId("printReport");
	}
	
	/**
	 * Get the identifier of the print job.
	 * @return Job id
	 */
	public String getJobId() {
		return jobId;
	}
	/**
	 * Set the identifier of the print job.
	 * 
	 * @param jobId Job id
	 */
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	/**
	 * Get additional data of the print job.
	 * @return Print job data
	 */
	public String getAdditionalData() {
		return additionalData;
	}
	/**
	 * Set additional data of the print job.
	 * 
	 * @param additionalData Print job data
	 */
	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}
	
	/**
	 * Get the printer status.
	 * @return Printer status
	 */
	public int getPrintStatus() {
		return printStatus;
	}
	
	/**
	 * Set the printer status.
	 * 
	 * @param printStatus Printer status
	 */
	public void setPrintStatus(int printStatus) {
		this.printStatus = printStatus;
	}
	
	/**
	 * Get the vendor error code.
	 * @return Vendor error code
	 */
	public String getVendorReasonCode() {
		return vendorReasonCode;
	}
	
	/**
	 * Set the vendor error code.
	 * @param vendorReasonCode Vendor error code
	 */
	public void setVendorReasonCode(String vendorReasonCode) {
		this.vendorReasonCode = vendorReasonCode;
	}
	
	/**
	 * Get the vendor error description, that corresponds to the vendor reason code.
	 * @return Error description
	 */
	public String getVendorReasonDescription() {
		return vendorReasonDescription;
	}
	
	/**
	 * Set the vendor error description.
	 * @param vendorReasonDescription Error description
	 */
	public void setVendorReasonDescription(String vendorReasonDescription) {
		this.vendorReasonDescription = vendorReasonDescription;
	}
	
	
	
}
