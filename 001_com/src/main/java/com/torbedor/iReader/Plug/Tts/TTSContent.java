/*
 * Playable text unit with an opaque position object and an id field.
 */
package com.torbedor.iReader.Plug.Tts;

/**
 * 可播放内容描述
 */
public class TTSContent {
	
	public String mId;
	public String mContent;
	public Object mPos;
	public TTSContent(Object pos, String content) {
		mPos = pos;
		mContent = content;
	}
}
