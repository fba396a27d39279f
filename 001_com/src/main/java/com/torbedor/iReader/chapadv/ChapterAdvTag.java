/*
 * Plain holder pairing a tag id with its name.
 */
package com.torbedor.iReader.chapadv;

public class ChapterAdvTag {
	/**tag对应的id*/
	public int tagId;
	/**tag对应的名称*/
	public String tagName;
}
