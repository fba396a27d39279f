/*
 * Document-feature service that loads the iReaderService native library and passes text to a
 * native routine that returns a feature string; the constructor loads the library through
 * setPlatform, which ignores its argument.
 */
package com.torbedor.iReader.Plug.Service;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.Plug.IPlug;

public class DocFeature implements IPlug , IPlugDFService {
	private static final int version = 1;
	private IPlatform        platform;

	public DocFeature() {
		this.setPlatform(null);
	}

	@Override
	public int getVer() {
		return this.version;
	}

	@Override
	public boolean setPlatform(IPlatform p) {
		System.loadLibrary("iReaderService");
		return true;
	}
	
	@Override
	public String getFeatureStr(String text) {		
		return getDFStr(text);
	}
	
	@Override
	public boolean getDocDirction() {
		return false;
	}

	@Override
	public int getDocStrLen() {
		return 10240;
	}

	@Override
	public String getPlugInfo() {
		return null;
	}

	private native String getDFStr(String ss);
}
