/*
 * Handles a tap on an album or photo tile. It builds a progress dialog, shown only when
 * UploadIconHelper.sShowProgress is set, and stores the tile's position in
 * UploadIconHelper.sCurrentPosition. An album tile then has its photos loaded through the current
 * handler and sent back as an ALBUM_LIST_MSG_WHAT message. A photo tile is passed to the app as
 * message 8102. The static mode and dialog fields are shared by every listener instance, and the
 * adapters change mode when they are constructed.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;

import java.util.ArrayList;

public class AlbumClickListener implements View.OnClickListener {

    private ImageLoadCallback callback;

    // 0：列表模式，1：网格模式
    public static int mode = 0;

    public void setMode(int t) {
        mode = t;
    }

    @SuppressLint("StaticFieldLeak")
    public static ProgressDialogHelper progressDialog;

    @Override
    public void onClick(View v) {
        // Only a RelativeLayout tagged with an Album is handled; any other view is ignored.
        if (v instanceof RelativeLayout
                && v.getTag() instanceof Album) {
            RelativeLayout relativelayout = (RelativeLayout) v;
            // Each tap builds a new dialog and replaces the static reference to the previous one.
            progressDialog = new ProgressDialogHelper(APP.getCurrActivity());
            progressDialog.buildDialog("", false, null);
            if (UploadIconHelper.sShowProgress) {
                progressDialog.show(APP.getString(R.string.dealing_tip));
            }
            Album album = (Album) relativelayout.getTag();
            // The position is copied into a static field before dispatch, so the receiver of the
            // message can read it.
            UploadIconHelper.sCurrentPosition = album.mPosition;
            switch (album.mImageType) {
                case 0: {
                    // The photo list is loaded inside a posted Runnable, so it runs after onClick
                    // returns, on that handler's thread. The result is sent back through the same
                    // handler.
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<Album> albums = UploadIconHelper.loadPhotosInAlbum(album.mAlbumId, APP.getCurrActivity());
                            Message msg = APP.getCurrHandler().obtainMessage();
                            msg.what = ActivityUploadIcon.ALBUM_LIST_MSG_WHAT;
                            msg.obj = albums;
                            APP.getCurrHandler().sendMessage(msg);
                        }
                    });
                    break;
                }
                // Any mImageType other than 0 or 1 matches no case and sends nothing.
                case 1: {
                    Message msg = new Message();
                    msg.what = 8102;
                    msg.obj = album;
                    APP.sendMessage(msg);
                    break;
                }
            }
        }
    }

    public void setCallback(ImageLoadCallback callback) {
        this.callback = callback;
    }

    public interface ImageLoadCallback {
        void onItemImage(ImageView imageView, int position, Album album);
    }

}
