/*
 * Local book of type 8; all other behaviour is inherited from LocalBookBase.
 */
package com.torbedor.iReader.read.Book;

public class Type8Book extends LocalBookBase {
	protected Type8Book(String path) {
		super(path);
	}

	@Override
	public int getBookType() {
		return 8;
	}
}
