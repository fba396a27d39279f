package app.download;

import java.util.HashMap;

/**
 * Control surface for a single download: lifecycle, request setup (headers, byte range) and extra values.
 */
public interface DownloadController {
	
	public void start();
	public void pause();
	public void release();
	public void cancel();
	public boolean isFinished();
	
	public void setHeaders(HashMap<String, String> headers);
	public void setExtras(HashMap<String, Object> extras);
	public void setRange(int startByte, int endByte);
	public Object getExtra(String key);
}
