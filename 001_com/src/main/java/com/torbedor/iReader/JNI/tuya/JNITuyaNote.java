package com.torbedor.iReader.JNI.tuya;

public class JNITuyaNote {
	// note id
	public String id;
	// begin position
	public String pos;
	//endpos
	public  String posEnd;	
	
	// raw note data
	public byte[] data;
	
}
