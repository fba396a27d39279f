/*
 * Base for upload tasks: subclasses supply preparation, upload, URL and cancel logic, and
 * completion is reported through the callback given at construction.
 */
package app.upload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UploadEntity {
	public String status = "WAIT";
	private UploadCallback callback;
	public int state;
	public String savePath;
	public String name;
	public String url;
	public Map<String, String> headers;
	public Map<String, List<String>> multiHeaders; // 支持同名header
	
	public UploadEntity(UploadCallback callback) {
		this.callback = callback;
		System.out.println("sam startUPload File Aentity construtor");
		
		this.headers = new HashMap<String, String>();
		this.multiHeaders = new HashMap<String, List<String>>();
		// Called once the header maps exist so prepare can fill them, but before subclass
		// constructors or field initializers run.
		prepare();
	}
	
	/**
	 * Does nothing when constructed with a null callback.
	 */
	public final void notifyCallback() {		
		if(this.callback != null) {
			this.callback.onUploadFinished(this);
		}
	}
	
	protected abstract void prepare();
	
	public abstract void setState(int state);
	
	protected abstract void doUpload();
	
    public abstract String getUploadUrl();
    
    public abstract void cancel();
}
