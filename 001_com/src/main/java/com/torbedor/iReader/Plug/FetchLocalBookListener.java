/*
 * Callback that receives a LocalSearchBookInfo once a local book fetch finishes.
 */
package com.torbedor.iReader.Plug;

import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;

public interface FetchLocalBookListener {
	public void fetchLocalBookFinish(LocalSearchBookInfo info);
}
