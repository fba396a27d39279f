/*
 * A plain View subclass that only defines three int constants naming normal, selected and disabled
 * states.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.view.View;

public class SignView extends View {

    public final static int STATE_NORMAL = 0x01;
    public final static int STATE_SELECTED = 0x02;
    public final static int STATE_DISABLED = 0x03;

    public SignView(Context context) {
        super(context);
    }
}
