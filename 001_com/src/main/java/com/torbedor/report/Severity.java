/*
 * Severity levels of a collector; ReporterFactory maps each to a delivery style.
 */
package com.torbedor.report;

/**
 * 异常级别
 */
public enum Severity {

	ERROR("error"),
	/**
	 * 可以发起异常上报，发起后通知弹出到notification，打一个log
	 */
	WARNING("warning"),
	INFO("info");
	
	private final String mName;
	
	private Severity(String name){
		mName = name;
	}
}
