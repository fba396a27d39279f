/*
 * Pairs an error's data string with its numeric status code.
 */
package com.torbedor.iReader.module.idriver.net.bean;

public class DATA_ON_ERR_STATUS {
	public String data ;
	public int statusCode ;
}
