/*
 * One shared instance hands out the LocalServer's URL, asked for again on every call rather than
 * stored.
 */
package api;

import localserver.LocalServer;

/**
 * The address that the HTML reader's pages come from: the local server that serves the open
 * book. Other addresses open outside the reader.
 */
public class APIFactory {
	private static final APIFactory sInstance = new APIFactory();

	public static APIFactory getInstance() {
		return sInstance;
	}

	public String getUrl() {
		return LocalServer.getInstance().getUrl();
	}
}
