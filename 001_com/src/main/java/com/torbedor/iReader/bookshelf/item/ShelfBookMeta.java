/*
 * Plain mutable record of a shelf entry's path, title, status, counts, URL and flags.
 */
package com.torbedor.iReader.bookshelf.item;

public class ShelfBookMeta {

	
  	public boolean isChecked;
    public String path;
	public int status;
	public int size;
    public String title;
	public int count;
	public String url;
	public boolean needAnimation;
	
}
