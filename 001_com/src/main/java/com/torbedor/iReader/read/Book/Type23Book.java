/*
 * Local book of type 23 that always reports itself as unencrypted; everything else is inherited
 * from LocalBookBase.
 */
package com.torbedor.iReader.read.Book;

public class Type23Book extends LocalBookBase {
	protected Type23Book(String path) {
		super(path);
	}

	@Override
	public int getBookType() {
		return 23;
	}

	@Override
	public boolean isEncrypted() {
		return false;
	}
}
