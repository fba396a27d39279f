/*
 * Callback told when clearing invalid books finishes, with a boolean flag.
 */
package com.torbedor.iReader.Plug.Search;

public interface ClearInvalidBookListener {
	public void ClearInvalidBookFinish(boolean del);
}
