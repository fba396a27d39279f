/*
 * Two public fields that their users set and read directly, with no checks.
 */
package com.torbedor.iReader.read.Core.Class;

/** The last error the reader recorded for an open: its code (0 for none) and message. */
public class CoreDataHolder {
	public int errorCode;
	public String errorMessage;
}
