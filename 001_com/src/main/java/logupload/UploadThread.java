/*
 * Runs one LogZipUploader pass on its own thread, started by the constructor, so creating an
 * instance starts the upload.
 */
package logupload;

public class UploadThread extends Thread {
    private LogZipUploader uploader;

    public UploadThread(LogZipUploader uploader) {
        this.uploader = uploader;
        start();
    }

    @Override
    public void run() {
        if (uploader != null)
            uploader.uploadPending();
    }
}
