/*
 * Declares a no-argument callback signalling that an operation has finished.
 */
package app.bookshelf;

public interface OnFinishListener {
    void onFinished();
}
