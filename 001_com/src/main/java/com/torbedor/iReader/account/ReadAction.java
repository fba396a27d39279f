/*
 * A serializable pair of open and close times for one reading session.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;

class ReadAction implements Serializable {
	private static final long serialVersionUID = -5792094570740211590L;
	public long openDate;
	public long closeDate;
}
