package com.torbedor.iReader.bookshelf.item;

/**
 * Plain holder for one sort state: order index, name, flag and type.
 */
public final class ShelfBookState {
	
	// order index
	public int order;
	// state name
	public String name;
	public byte flag;
	public int type;
	
}
