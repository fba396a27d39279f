package app.download;

import java.util.HashMap;

/**
 * Control surface for a single download: lifecycle, request setup, progress and extra values.
 */
public interface DownloadController {
	
	public void start();
	public void pause();
	public void resume();
	public void cancel();
	public boolean isRunning();
	
	public void setHeaders(HashMap<String, String> headers);
	public void setExtras(HashMap<String, Object> extras);
	public void updateProgress(int current, int max);
	public Object getExtra(String key);
}
