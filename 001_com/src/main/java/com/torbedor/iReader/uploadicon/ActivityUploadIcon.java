/*
 * Shows the device's photo albums in a grid and passes a picked photo on to the editor, to an
 * upload, or back to the caller as a file path. Everything runs through handleMessage. loadAlbums
 * fills albums and sends ALBUM_MSG_WHAT, which shows the two-column album grid, or an empty layout
 * with a camera shortcut. ALBUM_LIST_MSG_WHAT swaps in a four-column grid of the photos carried in
 * msg.obj, and 8102 handles a picked photo. The static AlbumClickListener.mode tells back and
 * navigation whether to close the screen (0) or return to the album grid.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import permission.PermissionUtils;

public class ActivityUploadIcon extends ActivityBase {


    /**
     * Shows the album grid. It is sent by loadAlbums once loading is done, and by back or
     * navigation while a photo grid is open.
     */
    public static final int ALBUM_MSG_WHAT = 10086;
    /**
     * Its msg.obj is the ArrayList of photos to show in the photo grid.
     */
    public static final int ALBUM_LIST_MSG_WHAT = 10010;
    /**
     * Static, so it keeps the last photo list shown after this activity is gone; onDestroy does
     * not clear it.
     */
    public static ArrayList<Album> albumList;
    private final static int ALBUM_COLUMN_NUM = 2;
    private final static int PHOTO_COLUMN_NUM = 4;
    private GridView gridView;
    private TextView noPhotoClickView;
    private RelativeLayout noPhotoLayout;
    /**
     * Assigned by the runnable in loadAlbums and released in onDestroy; ALBUM_MSG_WHAT treats null
     * or empty as "no photos".
     */
    private ArrayList<Album> albums;
    private AlbumListAdapter albumAdapter;
    private AlbumGridAdapter photoAdapter;

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            // Upload succeeded: the state string is attached only when it is non-empty, then
            // RESULT_OK closes this screen.
            case 8100:
                String strMsg = (String) msg.obj;
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(strMsg)) {
                    intent.putExtra(ActivityUploadIconEdit.EXTRA_UPLOAD_STATE, strMsg);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            // Upload failed: the screen stays open so the user can pick again.
            case 8101:
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                break;
            // In crop mode the photo goes to the editor, whose result returns as request 188.
            // Otherwise a set upload URL means compress and upload, and no URL with
            // sCallbackWithFilePath returns the raw path under "filePath". If neither holds,
            // nothing happens.
            case 8102://选中了一张照片
                Album photo = (Album) msg.obj;
                if (UploadIconHelper.sCropMode) {
                    Intent editIntent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                    editIntent.putExtra(Album.Object, photo);
                    APP.getCurrActivity().startActivityForResult(editIntent, 188);
                } else {
                    Album chooseAlbum = (Album) msg.obj;
                    String filePath = chooseAlbum.mCoverUrl;
                    if (!TextUtils.isEmpty(UploadIconHelper.sUploadUrl)) {
                        String path = UploadIconHelper.compressToCache(filePath);
                        UploadIconHelper.startUpload(this, path, false);
                    } else {
                        if (UploadIconHelper.sCallbackWithFilePath) {
                            Intent retIntent = new Intent();
                            retIntent.putExtra("filePath", filePath);
                            setResult(RESULT_OK, retIntent);
                            finish();
                        }
                    }
                }
                break;
            case ALBUM_LIST_MSG_WHAT:
                albumList = (ArrayList<Album>) msg.obj;
                // A null or empty list leaves the album grid as it is, but the message still
                // counts as handled.
                if (albumList == null || albumList.size() <= 0) return ret;

                // The title comes from the first photo's mAlbumName.
                mToolbar.setTitle(albumList.get(0).mAlbumName);
                gridView.setNumColumns(PHOTO_COLUMN_NUM);
                gridView.setVerticalSpacing(UploadIconHelper.dipToPx(6));
                photoAdapter = new AlbumGridAdapter(APP.getCurrActivity(), albumList, gridView);
                gridView.setAdapter(photoAdapter);
                // Adds 16dp of top padding and keeps the existing bottom padding.
                gridView.setPadding(0, Util.dipToPixel(APP.getAppContext(), 16), 0, gridView.getPaddingBottom());
                photoAdapter.notifyDataSetChanged();
                // Hides the progress dialog held by AlbumClickListener, if one was created.
                if (AlbumClickListener.progressDialog != null) {
                    AlbumClickListener.progressDialog.hide();
                }
                break;
            case ALBUM_MSG_WHAT:
                // Resetting mode to 0 makes the next back press close the activity instead of
                // resending this message.
                AlbumClickListener.mode = 0;
                gridView.setVisibility(View.VISIBLE);
                noPhotoLayout.setVisibility(View.GONE);
                mToolbar.setTitle(APP.getString(R.string.upload_icon_album_title));
                gridView.setVerticalSpacing(0);
                gridView.setNumColumns(ALBUM_COLUMN_NUM);

                if (albums != null && albums.size() > 0) {
                    // The adapter is created once and reused each time the album grid is shown
                    // again.
                    if (albumAdapter == null) {
                        albumAdapter = new AlbumListAdapter(APP.getCurrActivity(), albums);
                    }
                    gridView.setAdapter(albumAdapter);
                    albumAdapter.notifyDataSetChanged();
                    // Restores the album position kept in UploadIconHelper.sCurrentPosition.
                    gridView.setSelection(UploadIconHelper.sCurrentPosition);
                } else {
                    gridView.setVisibility(View.GONE);
                    noPhotoLayout.setVisibility(View.VISIBLE);
                    // With no albums, the empty layout lets the user take a photo: camera
                    // permission is requested first, and the capture comes back as request 186.
                    noPhotoClickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PermissionUtils.requestCamera(new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResult(UploadIconHelper.createCameraIntent(), 186);
                                }
                            });
                        }
                    });
                }
                break;
            default:
                ret = false;
                break;
        }
        return ret || super.handleMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before loadAlbums, since the ALBUM_MSG_WHAT handling uses gridView
        // and the empty-state views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_icon_album);
        hideSoftInput(this);
        initViews();
        loadAlbums();
        setupScrollListener();
    }

    @Override
    public void onNavigationClick(View view) {
        // Same rule as the back key: close from the album grid, otherwise go back to it.
        if (AlbumClickListener.mode == 0) {
            finish();
        } else {
            getHandler().sendEmptyMessage(ALBUM_MSG_WHAT);
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.inflateMenu(R.menu.menu_uploadicon_cancle);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Any toolbar menu item closes the screen.
        finish();
        return super.onToolMenuItemClick(item);
    }

    //初始化控件
    private void initViews() {
        gridView = (GridView) findViewById(R.id.upload_icon_gridview);
        noPhotoLayout = (RelativeLayout) findViewById(R.id.upload_icon_no_photo_ll);
        noPhotoClickView = (TextView) findViewById(R.id.upload_icon_no_photo_click);
        gridView.setVerticalFadingEdgeEnabled(false);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    //读取相册列表
    private void loadAlbums() {
        // Posted to the handler, so loading runs after onCreate returns; the message is sent only
        // after albums holds the new list.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = ALBUM_MSG_WHAT;
                if (albums != null) {
                    albums.clear();
                }
                albums = UploadIconHelper.loadAlbums(APP.getCurrActivity());
                getHandler().sendMessage(msg);
            }
        });
    }

    //滚动监听
    private void setupScrollListener() {
        // Only the scroll state is tracked: sScrolling is true while the user drags or flings and
        // false once the grid is idle.
        APP.setPauseOnScrollListener(gridView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        UploadIconHelper.sScrolling = false;
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                    case SCROLL_STATE_FLING:
                        UploadIconHelper.sScrolling = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    // 重载方法，选中的相册可以返回相册列表
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so super never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AlbumClickListener.mode == 0) {
                finish();
            } else {
                getHandler().sendEmptyMessage(ALBUM_MSG_WHAT);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 系统照片选择回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results for both request codes are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 186:
                Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                // Request 186 comes from the system picker. The selected item is opened in the
                // editor for a result, which comes back here as request 188.
                intent.putExtra(Album.Object, UploadIconHelper.getCameraCaptureUri());
                startActivityForResult(intent, 188);
                break;

            // The editor's result data, which may carry EXTRA_UPLOAD_STATE, is forwarded
            // unchanged, and this screen closes.
            case 188:
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Also resets the static mode so the next opening starts in album mode.
        if (albums != null) {
            albums.clear();
            albums = null;
        }
        AlbumClickListener.mode = 0;
        super.onDestroy();
    }
}
