/*
 * Immutable value holder: the constructor sets all three fields once, and only the getters read
 * them afterwards, so an instance never changes.
 */
package com.telvitro;

/**
 * An installed app: its uid, package name and label.
 */
public class PInfo {

	private int uid;
	private String pname;
	private String appname;

	public PInfo(int uid, String pname, String appname) {
		this.uid = uid;
		this.pname = pname;
		this.appname = appname;
	}

	public int getUid() {
		return uid;
	}

	public String getPname() {
		return pname;
	}

	public String getAppname() {
		return appname;
	}
}
