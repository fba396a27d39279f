/*
 * Describes a written file: path, last-modified text, total size, written length.
 */
package com.torbedor.iReader.module.idriver.net.bean;

public class DATA_ON_FILE {
	public String filePathName;
	public String lastModified;
	public int fileSize;
	public int fileWriteLength;
}
