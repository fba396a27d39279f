/*
 * Implemented by an activity; callers add their overlay views to the ViewGroup this returns.
 */
package host;

import android.view.ViewGroup;

/**
 * A host activity that lends its root layout to fragments for their overlays (folder view, open
 * book animation), so they sit under the activity's own covers rather than on the decor view.
 */
public interface StartupIntentHelper {

    ViewGroup getRootLayout();
}
