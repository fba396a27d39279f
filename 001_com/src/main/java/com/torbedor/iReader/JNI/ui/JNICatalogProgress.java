/*
 * Value pair of a catalog index and a float progress percent.
 */
package com.torbedor.iReader.JNI.ui;

public class JNICatalogProgress {
	// index
	public int catalogIndex;
	
	public float percent;

	public JNICatalogProgress(int catalogIndex, float percent) {
		super();
		this.catalogIndex = catalogIndex;
		this.percent = percent;
	}
	
}
