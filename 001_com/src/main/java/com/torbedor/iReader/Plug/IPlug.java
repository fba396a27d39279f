/*
 * Implemented by each plugin; the host passes IPlatform in through setPlatform and reads the
 * plugin's version and info.
 */
package com.torbedor.iReader.Plug;

/** A plugin: its version, its info, and the host platform handed to it. */
public interface IPlug {
	int getVer();

	boolean setPlatform(IPlatform platform);

	String getPlugInfo();
}
