package com.teltetec.optimize.bean;

/**
 * One clean record, with its size and date as display text.
 */
public class CleanDataBean {

	private String cleansize;
	private String cleandate;

	public String getCleansize() {
		return cleansize;
	}

	public void setCleansize(String cleansize) {
		this.cleansize = cleansize;
	}

	public String getCleandate() {
		return cleandate;
	}

	public void setCleandate(String cleandate) {
		this.cleandate = cleandate;
	}
}
