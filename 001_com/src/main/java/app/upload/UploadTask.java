/*
 * Runs one upload: doUpload, then doWork, with any IOException routed to onError. notifyCallback
 * follows either way, but other exceptions skip it.
 */
package app.upload;

import java.io.IOException;

public abstract class UploadTask {
	
	protected UploadEntity entity;
	
	public UploadTask(UploadEntity entity) {
		this.entity = entity;
	}

	public final void execute() {
		try {
			this.entity.doUpload();
			doWork();
		} catch(IOException e) {
			onError(e);
		}
		this.entity.notifyCallback();
	}
	
	protected abstract void onError(IOException e);
	protected abstract void doWork() throws IOException;
}
