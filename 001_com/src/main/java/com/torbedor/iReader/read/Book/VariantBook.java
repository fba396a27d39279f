/*
 * Local book that reports type 2; because it is encrypted, recommendations load when it opens.
 */
package com.torbedor.iReader.read.Book;

public class VariantBook extends LocalBookBase
{

	protected VariantBook(String file)
	{
		super(file);
	}

	@Override
	public int getBookType()
	{
		return 2;
	}

	@Override
	public boolean isEncrypted()
	{
		return true;
	}
}
