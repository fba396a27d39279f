/*
 * Callback pair that reports a page number when a page is selected or when it is removed.
 */
package app.listener;

public interface PageActionListener {
    void onPageSelected(int pageNo);

    void onPageRemoved(int pageNo);
}
