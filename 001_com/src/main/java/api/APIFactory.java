package api;

import com.torbedor.iReader.app.URL;

/** The app server's API address, from the one server setting that URL reads. */
public class APIFactory {
	private static final APIFactory sInstance = new APIFactory();

	public static APIFactory getInstance() {
		return sInstance;
	}

	public String getUrl() {
		return URL.URL_BASE_PHP;
	}
}
