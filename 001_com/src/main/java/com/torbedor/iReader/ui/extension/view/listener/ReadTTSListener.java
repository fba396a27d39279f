/*
 * Groups callbacks for TTS reading: a result with name and author, a boolean check by type and id,
 * a type selection, and back, cancel and dismiss events.
 */
package com.torbedor.iReader.ui.extension.view.listener;

public interface ReadTTSListener {
    public final static int TYPE_FIRST = 0;
    public final static int TYPE_SECOND = 1;

    public void onResult(int what, String name, String author);

    public boolean onCheck(int type, String id);

    public void onSelect(int type);

    public void onBack();

    public void onCancel();

    public void onDismiss();
}
