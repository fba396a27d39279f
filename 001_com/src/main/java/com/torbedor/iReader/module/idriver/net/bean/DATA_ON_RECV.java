/*
 * Holds the received byte count alongside the content length.
 */
package com.torbedor.iReader.module.idriver.net.bean;

public class DATA_ON_RECV {
	public int recvLength;
	public int contentLength;
}
