/*
 * One search hit: start and end reader positions plus a summary text, serializable.
 */
package com.torbedor.iReader.read.Search;

import java.io.Serializable;

public class SearchItem implements Serializable{
	private static final long serialVersionUID = -637504826341472455L;
	public String mSearchPositionS;
	public String mSearchPositionE;
	public String mSearchSummary;
}
