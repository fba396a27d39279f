/*
 * Declares a callback receiving an array of selected paths.
 */
package app.bookshelf;

public interface OnPathsListener {

    void onPathsSelected(String[] paths);

}
