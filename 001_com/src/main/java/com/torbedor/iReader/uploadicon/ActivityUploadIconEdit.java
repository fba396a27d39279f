/*
 * Editing screen for one picture: it shows the picture, lets the user position it under a crop
 * border in crop mode, and uploads either a 300x300 JPEG crop or the original file. onCreate
 * decodes the picture from an Album or Uri extra, checking EXIF rotation and available memory
 * first, then fits it to the border. Both button rows report through moduleListener: reselect goes
 * back or opens the camera, and confirm crops, saves and uploads. Upload results arrive as
 * messages 8100 and 8101. On success the head-picture copy is moved into the user's picture path
 * and RESULT_OK is returned. Bitmaps are recycled on finish, on destroy and on back.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.DisplayItem;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.download.FileUploader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.extension.view.listener.ShelfModuleListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import permission.PermissionUtils;

public class ActivityUploadIconEdit extends ActivityBase {

    public static final int REQUEST_CROP = 0x09c;
    /**
     * Stored in resultCode after confirm; back and the reselect button in mode 1 hand it to the
     * caller.
     */
    public static final int RESULT_CROPPED = 0x09d;
    public static final int ICON_WIDTH = 300;//图片宽度
    public static final int ICON_HEIGHT = 300;//图片高度
    public static final String EXTRA_UPLOAD_STATE = "upload_state";
    /**
     * Size limit in bytes for compressAndSave; a larger file is written again at lower quality.
     */
    private static final int MAX_AVATAR_BYTES = 100000;
    private UploadIconImageView imageView;
    private AlbumBorderView borderView;
    private Bitmap originalBitmap, croppedBitmap;
    private String sourcePath;
    private String cacheFilePath = PATH.getCacheDir() + "icon_cache.jpg";
    private String headPicCacheFilePath = PATH.getCacheDir() + "icon_cache2.jpg";
    /**
     * Centre of the crop border, set by calculateInitialScale and used as the image's starting
     * position.
     */
    private float centerX, centerY;
    private Rect borderRect;
    private AliquotLinearLayout_EX enterLayout;
    private AliquotLinearLayout_EX exitLayout;
    private FileUploader uploadTask;
    //返回给上一界面的 resultCode
    public int resultCode = RESULT_CANCELED;
    /**
     * Set by checkMemoryEnough just before each decode and used as inSampleSize.
     */
    private int sampleSize = 1;
    /**
     * Shared by the confirm row and the reselect row; the tapped item's color value tells the
     * actions apart.
     */
    private ShelfModuleListener moduleListener = new ShelfModuleListener() {

        @Override
        public void onBookItemClick(View view, DisplayItem itemData) {
            switch (itemData.color)//0 重新选取 1 确认
            {
                case 0:
                    // In mode 1 this returns to the caller with the current resultCode. Otherwise
                    // it opens the camera, whose capture returns here as request 186.
                    if (AlbumClickListener.mode == 1) {
                        setResult(resultCode);
                        finish();
                    } else {
                        PermissionUtils.requestCamera(new Runnable() {
                            @Override
                            public void run() {
                                startActivityForResult(UploadIconHelper.createCameraIntent(), 186);
                            }
                        });
                    }

                    break;
                case 1:
                    Bitmap bitmap = null;
                    // The crop is taken from the view's snapshot, so it reflects the user's pan
                    // and zoom rather than the decoded file.
                    Bitmap tempSnapshot = imageView.getBitmapSnapshot();
                    if (tempSnapshot != null) {
                        if (UploadIconHelper.sCropMode) {
                            Rect rect = borderView.getCropRect();
                            // A border lying partly off the snapshot is rejected with a toast; for
                            // example a left of -5 stops the upload. A zero width passes this
                            // check, but createBitmap then throws and the catch below handles it.
                            if (rect.top < 0 || rect.left < 0 || (rect.right - rect.left) < 0 || (rect.bottom - rect.top) < 0) {
                                APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                                return;
                            }
                            try {
                                bitmap = Bitmap.createBitmap(tempSnapshot, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top, null, true);
                                // -------------------压缩bitmap，建议进行异步的压缩处理；-------------------
                                croppedBitmap = Bitmap.createScaledBitmap(bitmap, ICON_WIDTH, ICON_HEIGHT, true);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                // In multi-window mode a different message is shown for the same
                                // failure.
                                if (APP.isInMultiWindowMode) {
                                    APP.showToast(APP.getString(R.string.tip_mulitwindow_mode_limit_m));
                                    return;
                                }
                                APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                                return;
                            }
                            // The same crop is written twice. cacheFilePath is the upload file,
                            // deleted on upload error. headPicCacheFilePath is later copied into the
                            // user's head picture path.
                            compressAndSave(croppedBitmap, cacheFilePath, 100);
                            compressAndSave(croppedBitmap, headPicCacheFilePath, 100);
                            // 上传
                            uploadFile(cacheFilePath, true);

                        } else {
                            // Without crop mode the source file is uploaded as it is. false keeps
                            // the file from being deleted, and an empty path uploads nothing.
                            if (!TextUtils.isEmpty(sourcePath)) {
                                uploadFile(sourcePath, false);
                            }
                        }
                        resultCode = RESULT_CROPPED;
                    } else {
                        APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                    }

                    break;
                default:
                    break;
            }

        }

    };

    @Override
    public boolean handleMessage(Message msg) {
        // Same pattern as the album screen: handled codes return true, and other codes go to
        // super.
        boolean ret = true;
        switch (msg.what) {
            case 8101:
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                // Only the upload copy is removed on error. headPicCacheFilePath stays until the next
                // successful upload.
                FILE.delete(cacheFilePath);
                break;
            case 8100:
                String strMsg = (String) msg.obj;
                APP.hideProgressDialog();
                // The default success toast appears only when no custom success message is set.
                if (TextUtils.isEmpty(UploadIconHelper.sSuccessMessage))
                    APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
                // Must run before finish, because finish recycles croppedBitmap unless
                // uploadAvatar has already handed it to the cache.
                uploadAvatar();
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(strMsg)) {
                    intent.putExtra(EXTRA_UPLOAD_STATE, strMsg);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                ret = false;
                break;
        }
        return ret || super.handleMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.upload_icon_lcd);
        imageView = (UploadIconImageView) findViewById(R.id.iv_photo);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Parcelable parcelable = intent.getParcelableExtra(Album.Object);
            // A Uri extra is used through its string form as a path, and its extension becomes the
            // mime type. An Album extra uses mCoverUrl and is decoded only when parseUri returns a
            // value.
            if (parcelable instanceof Uri) {
                sourcePath = parcelable.toString();
                Album tempAlbum = new Album(sourcePath, FILE.getExt(sourcePath), FILE.getNameNoPostfix(sourcePath));
                originalBitmap = decodeAlbumBitmap(tempAlbum);
                imageView.setImageBitmap(originalBitmap);
            } else if (parcelable instanceof Album) {
                Album album = (Album) parcelable;
                sourcePath = album.mCoverUrl;
                if (album.parseUri() != null) {
                    originalBitmap = decodeAlbumBitmap(album);
                    imageView.setImageBitmap(originalBitmap);
                }
            }
        }
        borderView = (AlbumBorderView) findViewById(R.id.viewfinder_view);
        // Without crop mode the border is hidden and the mask colour is used as the background
        // instead.
        if (!UploadIconHelper.sCropMode) {
            borderView.setVisibility(View.GONE);
            findViewById(R.id.fl_upload_edit_layout).setBackgroundResource(R.color.barcode_viewfinder_mask_color);
        }
        enterLayout = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_enter);
        enterLayout.initItems(IMenu.initIconEditEnter(), 0, false);
        enterLayout.setListener_Module(moduleListener);
        exitLayout = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_exit);
        exitLayout.initItems(IMenu.initIconEditReelect(), 0, false);
        exitLayout.setListener_Module(moduleListener);
        // Runs only after the image is set, because adjustCropBorder does nothing while the view
        // has no drawable.
        adjustCropBorder();
        super.onCreate(savedInstanceState);
        if (AlbumClickListener.progressDialog != null) {
            AlbumClickListener.progressDialog.hide();
        }
    }

    /**
     * 调整尺寸
     */
    private void adjustCropBorder() {
        if (imageView.getDrawable() != null) {
            borderRect = borderView.getCropRect();
            // The initial scale must be set before the border rect and starting position are
            // handed to the view.
            imageView.setInitalScale(calculateInitialScale());
            imageView.setBorderRect(borderView.getCropRect());
            imageView.setStartingPosition(centerX, centerY);
        }
    }

    /**
     * 禁用滑动关闭手势
     */
    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    /**
     * 计算初始缩放
     */
    private float calculateInitialScale() {
        // Scales the picture's shorter side to the matching border side. For example, a 4000x3000
        // picture under a 600px-high border gives 600/3000 = 0.2, and 0.2 also holds for a
        // 3000x4000 picture under a 600px-wide border.
        centerX = borderRect.exactCenterX();
        centerY = borderRect.exactCenterY();
        float borderHeight = borderRect.height();
        float borderWidth = borderRect.width();

        float imageWidth = imageView.getDrawable().getIntrinsicWidth();
        float imageHeight = imageView.getDrawable().getIntrinsicHeight();
        float scale;
        if (imageWidth >= imageHeight) {
            scale = borderHeight / imageHeight;
        } else {
            scale = borderWidth / imageWidth;
        }
        return scale;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 186:
                // Handled only when resultCode is RESULT_OK. It reads the selection from
                // the camera capture file instead of from data.
                if (resultCode != RESULT_OK) {
                    break;
                }
                // The newly decoded bitmap replaces the old one, and the view is scaled and
                // centred again.
                String filePath = UploadIconHelper.getCameraCaptureUri().toString();
                originalBitmap = decodeAlbumBitmap(new Album(filePath, FILE.getExt(filePath), FILE.getNameNoPostfix(filePath)));
                imageView.setImageBitmap(originalBitmap);
                adjustCropBorder();
                break;
        }
    }


    public void uploadFile(String filePath, boolean needDeletePathFile) {
        // The task is kept so that cancelling the progress dialog can cancel the upload.
        uploadTask = UploadIconHelper.startUpload(this, filePath, needDeletePathFile);
        setDialogListener(new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object obj) {
                uploadTask.cancel();
            }
        }, null);
    }

    public void uploadAvatar() {
        // The destination is derived from the current account's user id, and the same path is the
        // key for the bitmap cache entry.
        String userAvatar = Account.getInstance().getUserId();
        String headPicPath = PATH.getUsrHeadPicPath(userAvatar);
        FILE.copy(headPicCacheFilePath, headPicPath);
        FILE.delete(headPicCacheFilePath);
        FILE.delete(PATH.getUsrHeadPicPath(Account.getInstance().getUserId()));
        if (!BitmapUtil.isInvalid(croppedBitmap)) {
            VolleyLoader.getInstance().addCache(headPicPath, croppedBitmap);
            // The cache now owns this bitmap, so it must not be recycled here.
            croppedBitmap = null;
        }
    }

    /**
     * Writes JPEG at the given quality and retries 20 points lower each time the file is over
     * MAX_AVATAR_BYTES: 100, then 80, then 60, deleting and recreating the file on each pass.
     */
    public void compressAndSave(Bitmap bmp, String file, int currentCaliti) {
        File f = new File(file);
        try {
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, currentCaliti, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (f.length() > MAX_AVATAR_BYTES) {
            //文件过大时降低压缩质量重试
            compressAndSave(bmp, file, currentCaliti - 20);
        }
    }

    /**
     * readExifInfo fills size and orientation on the same Album object. checkMemoryEnough then
     * uses that size and sets sampleSize, so the order matters. If memory is short, null is
     * returned after a toast.
     */
    private Bitmap decodeAlbumBitmap(Album album) {
        Bitmap bitmap = null;
        File f;
        f = new File(album.mCoverUrl);
        Album newAlbum = readExifInfo(album);
        if (checkMemoryEnough(this, album)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeFile(f.getPath(), options);
            if (newAlbum.mOrientation != 0) {
                bitmap = rotateBitmap(bitmap, newAlbum.mOrientation);
            }
        } else {
            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
        }
        return bitmap;
    }

    private Album readExifInfo(Album album) {
        int orientation = 0;
        int imageWidth = 0;
        int imageHeight = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(album.mCoverUrl);
            // EXIF codes 6, 3 and 8 map to 90, 180 and 270 degrees. Any other value, including the
            // -1 for a missing tag, leaves 0, and an IOException leaves orientation and size at 0.
            int tempOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            imageWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            imageHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            switch (tempOrientation) {
                case 6:
                    orientation = 90;
                    break;
                case 3:
                    orientation = 180;
                    break;
                case 8:
                    orientation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        album.mOrientation = orientation;
        album.mPhotoWidth = imageWidth;
        album.mPhotoHeight = imageHeight;
        return album;
    }

    private Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        // If the rotation throws an Error, such as running out of memory, the unrotated bitmap is
        // returned.
        try {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        } catch (Error error) {
            error.printStackTrace();
        }
        return bitmap;
    }

    private void recycleBitmaps() {
        // Recycling is guarded by isRecycled because this runs several times: on back, then in
        // finish, then in onDestroy.
        if (null != croppedBitmap) {
            if (!croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
            }
        }
        if (null != originalBitmap) {
            if (!originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        }
    }

    @Override
    public void finish() {
        recycleBitmaps();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        recycleBitmaps();
        super.onDestroy();
    }

    /**
     * 返回键：释放图片并关闭界面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The caller gets RESULT_CANCELED unless confirm has already set RESULT_CROPPED.
            recycleBitmaps();
            setResult(resultCode);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean checkMemoryEnough(Context context, Album album) {
        int availableMemory = UploadIconHelper.getAvailableMemoryMb(context);
        int w = album.mPhotoWidth;
        int h = album.mPhotoHeight;
        String mime = album.mMimeType;
        // Estimates ARGB_8888 memory in whole megabytes with integer division: 4000x3000 gives
        // 48,000,000 / 1024 / 1024 = 45. sampleSize is then 45 / 6 = 7, and an estimate under 6
        // gives 0, which BitmapFactory treats as 1. A size of 0 from missing EXIF makes the
        // estimate 0, so the check passes.
        int disk = w * h * 4 / 1024 / 1024;// 得到的图片预计总共使用内存大小
        sampleSize = Math.round(disk / 6);// 压缩图片，以适应内存的使用大小
        if (disk > availableMemory)//预计图片使用内存大小大于最大内存
        {
            return false;
        } else {
            return true;
        }
    }
}
