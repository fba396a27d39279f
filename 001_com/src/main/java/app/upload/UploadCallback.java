/*
 * Receives an upload entity once its task has finished running.
 */
package app.upload;

public interface UploadCallback {

	void onUploadFinished(UploadEntity entity);
}
