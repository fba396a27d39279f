/*
 * Callback pair that receives a loaded ImageContainer, or an ErrorVolley on failure.
 */
package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

public interface ImageListener {
	public void onResponse(ImageContainer response, boolean isImmediate);

	public void onErrorResponse(ErrorVolley error);

}
