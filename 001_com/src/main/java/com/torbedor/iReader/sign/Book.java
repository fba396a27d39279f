/*
 * Serializable holder for one book's link, name, type, id, author and image.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

/**
 * book model
 */
public class Book implements Serializable {
	
	public String url;
	public String name;
	public int type;
	
	public String id;
	public String author;
	public String image;
}
