/*
 * onMove reports the drag position and scale; onEnd reports the page where the drag stopped.
 */
package com.torbedor.iReader.read.ui;

/** Shows a preview of the page the progress slider points at while it is dragged. */
public interface PagePreviewController {
    void onMove(int x, int y, float scale);

    void onEnd(int pageIndex);
}
