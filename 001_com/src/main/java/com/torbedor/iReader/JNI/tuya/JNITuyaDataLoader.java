/*
 * Contract for persisting arrays of notes with position strings, and reloading notes by id.
 */
package com.torbedor.iReader.JNI.tuya;

import java.util.List;

public interface JNITuyaDataLoader {
	
	public  void requestSaveTuyaNote(JNITuyaNote[]notes, String []firstPos,String []lastPos);
	
	public List<JNITuyaNote> requestLoadTuyaNote(String []ids);	
	
}
