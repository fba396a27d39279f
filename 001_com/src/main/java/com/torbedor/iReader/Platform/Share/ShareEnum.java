/*
 * Share channels; NONE means that no channel has been chosen.
 */
package com.torbedor.iReader.Platform.Share;

public enum ShareEnum
{
	WEIBO,  
	QQ,
	QQ_ZONE,
	WEIXIN,
	WEIXIN_FRIEND,
	OTHER,
	NOTE,
	
	/**
	 * 提示说明
	 */
	NONE;
	
	
}
