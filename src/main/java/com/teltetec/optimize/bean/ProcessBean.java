/*
 * Holds one row of the process list as MakeDate fills it and the list reads it back. The setters
 * do no checks and no field depends on another.
 */
package com.teltetec.optimize.bean;

/**
 * One running process as the process list shows it; memory is in KB.
 */
public class ProcessBean {

	private String processname;
	private String applicationname;
	/**
	 * MakeDate starts it as the opposite of protect, so protected processes begin unticked.
	 */
	private boolean ischecked;
	/**
	 * True when the process name has a row in table_pretect.
	 */
	private boolean protect;
	/**
	 * The VmRSS figure of the process; 0 when its status file can't be read.
	 */
	private long memory;
	/**
	 * Already formatted text with two decimals and a percent sign, such as "1.25%", not a number.
	 */
	private String cpupercent;

	public String getProcessname() {
		return processname;
	}

	public void setProcessname(String processname) {
		this.processname = processname;
	}

	public String getApplicationname() {
		return applicationname;
	}

	public void setApplicationname(String applicationname) {
		this.applicationname = applicationname;
	}

	public boolean getIschecked() {
		return ischecked;
	}

	public void setIschecked(boolean ischecked) {
		this.ischecked = ischecked;
	}

	public boolean getProtect() {
		return protect;
	}

	public void setProtect(boolean protect) {
		this.protect = protect;
	}

	public long getMemory() {
		return memory;
	}

	public void setMemory(long memory) {
		this.memory = memory;
	}

	public String getCpupercent() {
		return cpupercent;
	}

	public void setCpupercent(String cpupercent) {
		this.cpupercent = cpupercent;
	}
}
