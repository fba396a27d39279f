/*
 * Local book of type 25 that always reports itself as unencrypted; everything else is inherited
 * from LocalBookBase.
 */
package com.torbedor.iReader.read.Book;

public class Type25Book extends LocalBookBase {
	protected Type25Book(String path) {
		super(path);
	}

	@Override
	public int getBookType() {
		return 25;
	}

	@Override
	public boolean isEncrypted() {
		return false;
	}
}
