/*
 * Supports picking, preparing and uploading a user icon image, keeping all settings in static
 * fields that every caller shares and that persist between requests. A web page's JSON request
 * stores the upload URL and options here, then hands the request to the current activity, web view
 * or cover fragment. Album and photo lists come from MediaStore image queries filtered by
 * isValidImage. Thumbnails come from a map of system thumbnail paths, which cacheThumbnails fills,
 * or else are decoded and scaled from the image file itself. Before upload an image can be
 * downsampled into the cache directory, and startUpload sends a file to sUploadUrl and reports the
 * result as handler messages to the activity.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;
import android.util.TypedValue;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.core.download.UploadEventListener;
import com.torbedor.iReader.core.download.FileUploader;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UploadIconHelper {
    public static final int REQUEST_CODE_ALBUM = 0xba;
    public static final int REQUEST_CODE_CAMERA = 0xbb;
    public static final int REQUEST_CODE_CROP = 0xbc;
    public static final String KEY_FILE_PATH = "filePath";
    public static boolean sUploadInProgress = false;
    public static int sPendingCount = 0;
    /**
     * Default thumbnail size of 160x120 pixels; updateThumbnailSize can raise these, and nothing
     * here lowers them again.
     */
    private static int sThumbHeight = 120;
    private static int sThumbWidth = 160;
    /**
     * 5 KB in bytes; isValidImage rejects images with a positive size below this, while a size of
     * 0 still passes.
     */
    private static int sMinImageSize = 5 * 1024;
    private static String sExcludedBucketName = "cache";
    public static String sUploadUrl = "";
    public static String sUploadCallback = "";
    public static String sPendingPath = "";
    public static boolean sSliceUpload = true;
    /**
     * Both createCameraIntent and getCameraCaptureUri read this path, so it must not change
     * between starting the camera and reading its result.
     */
    public static String sCameraCapturePath = PATH.getCacheDir() + "user_carame.jpg";//拍照后保存路径
    public static boolean sCallbackWithFilePath = false;
    /**
     * The arguments (in brackets) the page's upload callback is called with.
     */
    public static String sCallbackParams = "";
    /**
     * A picked photo goes through the crop editor before it is uploaded.
     */
    public static boolean sCropMode = true;
    /**
     * The album last opened in the picker, to scroll back to it.
     */
    public static int sCurrentPosition = 0;
    public static boolean sScrolling = false;
    public static boolean sShowProgress = true;
    /**
     * Shown after an upload instead of the plain success message, when set.
     */
    public static String sSuccessMessage = "";
    /**
     * Maps a MediaStore image id to its system thumbnail file; cacheThumbnails adds to it, and a
     * repeated id overwrites the earlier path, but nothing here ever clears it.
     */
    private static HashMap<String, String> sThumbnailPaths = new HashMap<>();


    public static Uri getCameraCaptureUri() {
        return Uri.parse(sCameraCapturePath);
    }

    public static Intent createCameraIntent() {
        File file = new File(sCameraCapturePath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera app to write the full-size image to this target rather than
        // return only a small preview.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getFileUrl(APP.getAppContext(), file));
        return intent;
    }

    /**
     * Registers an existing JPEG path with MediaStore so galleries list it; it uses the current
     * activity's resolver, so APP.getCurrActivity() must not return null here.
     */
    public static void insertImageToMediaStore(String imageurl) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put(MediaStore.Images.Media.DATA, imageurl);
        localContentValues.put(MediaStore.Images.Media.DESCRIPTION, "save image ---");
        localContentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        ContentResolver localContentResolver = APP.getCurrActivity().getContentResolver();
        Uri localUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        localContentResolver.insert(localUri, localContentValues);
    }

    public static void applyUploadUrl(Activity activity, String uploadUrl) {
        // The URL is stored before dispatch, so every branch, including the ones that do nothing
        // more, leaves sUploadUrl set for startUpload.
        sUploadUrl = uploadUrl;
        if (activity instanceof ActivityUploadIcon) {

        } else if (activity instanceof ActivityOnlineBase) {
            ((ActivityOnlineBase) activity).setUploadIconUrl(uploadUrl);
        } else if (activity instanceof ActivityBookShelf) {
            //TODO 自己把地址保存在书架.
        }
    }

    public static void handleUploadRequest(Activity activity, AbsDownloadWebView webView, JSONObject jsonObject) {
        // Missing keys fall back to defaults: an empty URL and callback, slice upload on, position
        // 0 and no file path in the callback.
        String uploadUrl = jsonObject.optString("uploadUrl");
        String uploadCallback = jsonObject.optString("uploadCallback");
        boolean isSlice = jsonObject.optBoolean("isSlice", true);
        int position = jsonObject.optInt("pos", 0);
        boolean callbackFilePath = jsonObject.optBoolean(KEY_FILE_PATH, false);
        // The statics are written before routing so that whichever handler takes the request can
        // read them later.
        sUploadUrl = uploadUrl;
        sUploadCallback = uploadCallback;
        sSliceUpload = isSlice;
        sCallbackWithFilePath = callbackFilePath;
        if (activity instanceof ActivityUploadIcon) {

        } else if (activity instanceof ActivityOnlineBase) {
            ((ActivityOnlineBase) activity).startUploadIcon(uploadUrl, position);
        } else if (webView != null && webView instanceof CustomWebView) {
            ((CustomWebView) webView).getFragment().onUploadUrl(uploadUrl, position);
        } else {
            // Hand the request to the topmost cover fragment, skipping a login fragment on top.
            final CoverFragmentManager coverFragmentManager = ((ActivityBase) activity).getCoverFragmentManager();
            // Posting defers the lookup, so it sees the fragment stack as it is when the handler
            // runs, not as it was at call time.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (coverFragmentManager != null) {
                        int currFragmentIndex = 0;
                        if (coverFragmentManager.getFragmentByLastIndex(0) instanceof LoginFragment) {
                            currFragmentIndex = 1;
                        }
                        // The request is dropped without notice when the chosen fragment or its
                        // handler is null.
                        if (coverFragmentManager.getFragmentByLastIndex(currFragmentIndex) != null
                                && coverFragmentManager.getFragmentByLastIndex(currFragmentIndex).getHandler() != null) {
                            Message msg = Message.obtain();
                            Bundle b = new Bundle();
                            b.putString("uploadUrl", uploadUrl);
                            b.putInt("position", position);
                            msg.what = 910028;
                            msg.setData(b);
                            coverFragmentManager.getFragmentByLastIndex(currFragmentIndex).getHandler().sendMessage(msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Scans all external images newest first and groups valid rows into one Album per bucket,
     * relying on Album equality to spot a bucket already seen.
     */
    public static ArrayList<Album> loadAlbums(Context context) {
        String[] PROJECTION_BUCKET = {ImageColumns._ID, ImageColumns.BUCKET_ID,
                ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.DATA,
                ImageColumns.BUCKET_ID, ImageColumns.SIZE};
        Cursor mCursor = context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET, null, null,
                ImageColumns.DATE_TAKEN + " DESC"

        );
        ArrayList<Album> albums = new ArrayList<Album>();
        if (mCursor != null) {
            try {
                String workDir = PATH.getWorkDir();
                // The prefix is the storage directory path followed by a dot, so it matches
                // dot-named entries directly in that directory.
                String storageDir = StorageUtil.getStorageDir() + ".";
                while (mCursor.moveToNext()) {
                    if (isValidImage(mCursor, workDir, storageDir)) {
                        String id = mCursor.getString(mCursor
                                .getColumnIndex(ImageColumns._ID));
                        int bucket_id = mCursor.getInt(mCursor
                                .getColumnIndex(ImageColumns.BUCKET_ID));
                        String bucket_name = mCursor.getString(mCursor
                                .getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME));
                        String bucket_url = mCursor.getString(mCursor
                                .getColumnIndex(ImageColumns.DATA));
                        // The first, newest, row of a bucket supplies the album's id and cover
                        // path; each later row only raises mNum, so a bucket with three valid
                        // photos yields one entry incremented twice.
                        Album entry = new Album(id, bucket_id, bucket_name, bucket_url, 0);
                        if (!albums.contains(entry)) {
                            albums.add(entry);
                        } else {
                            albums.get(albums.indexOf(entry)).mNum++;
                        }
                    }
                }
            } finally {
                // In finally, so the cursor is closed even if reading a row throws.
                Util.close(mCursor);
            }
        }

        return albums;
    }

    /**
     * Returns one Album per valid photo in the bucket, newest first by date added.
     */
    public static ArrayList<Album> loadPhotosInAlbum(int album_dir_id, Context context) {
        ArrayList<Album> photos = new ArrayList<Album>();
        ContentResolver mContentResolver = context.getContentResolver();
        // album_dir_id is an int, so only digits and a minus sign can enter this selection string.
        String searchParams = "bucket_id = \"" + album_dir_id + "\"";
        String[] projection = {Media.DATA, Media.TITLE, Media._ID,
                Media.BUCKET_DISPLAY_NAME, Media.SIZE, Media.MIME_TYPE};
        Cursor cursor = mContentResolver.query(
                Media.EXTERNAL_CONTENT_URI, projection,
                searchParams, null,
                Media.DATE_ADDED + " DESC");

        if (cursor != null) {
            String workDir = PATH.getWorkDir();
            String storageDir = StorageUtil.getStorageDir() + ".";
            while (cursor.moveToNext()) {
                if (isValidImage(cursor, workDir, storageDir)) {
                    String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
                    String title = cursor.getString(cursor.getColumnIndex(Media.TITLE));
                    int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
                    String album_dir = cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
                    String mimeType = cursor.getString(cursor.getColumnIndex(Media.MIME_TYPE));
                    // Width and height are not measured here; each photo entry is created with
                    // both set to 0.
                    int width = 0;
                    int height = 0;
                    Album album = new Album("" + id, path, album_dir, title, 1, width, height, mimeType);
                    photos.add(album);
                }
            }
            cursor.close();
        }
        return photos;
    }


    /**
     * Copies every system thumbnail row into sThumbnailPaths so getThumbnail can use an existing
     * small file instead of decoding the full image.
     */
    public static void cacheThumbnails(Context context) {
        Cursor cursor = null;
        try {
            ContentResolver mContentResolver = context.getContentResolver();
            String[] projection = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID,
                    MediaStore.Images.Thumbnails.DATA};
            cursor = mContentResolver.query(
                    Thumbnails.EXTERNAL_CONTENT_URI, projection,
                    null, null, null);

            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int fileNum = cursor.getCount();
                // The loop runs on the count taken up front and advances after each read, so every
                // row from the first to the last is visited once.
                for (int counter = 0; counter < fileNum; counter++) {
                    String image_id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                    String image_uri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                    sThumbnailPaths.put(image_id, image_uri);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets album.hasThum to record which source was used; either branch can return null, because
     * BitmapFactory returns null for a file it cannot decode.
     */
    public static Bitmap getThumbnail(Album album, Context context) {
        Bitmap bitmap;
        if (sThumbnailPaths != null && sThumbnailPaths.get(album.mId) != null) {
            album.hasThum = true;
            bitmap = BitmapFactory.decodeFile(sThumbnailPaths.get(album.mId));
        } else {
            album.hasThum = false;
            bitmap = decodeAlbumThumbnail(album);
        }

        return bitmap;
    }

    public static String getThumbnailPath(Album album) {
        return sThumbnailPaths.get(album.mId);
    }

    /**
     * Decodes the whole file and then center-crops and scales it to the current thumbnail size; a
     * large photo is fully loaded into memory first.
     */
    @SuppressLint("NewApi")
    public static Bitmap createThumbnail(Uri uri) {
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        // OPTIONS_RECYCLE_INPUT lets extractThumbnail recycle the source, and the isRecycled check
        // below stops it from being recycled twice.
        Bitmap bt = ThumbnailUtils.extractThumbnail(bitmap, sThumbWidth, sThumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return bt;
    }


    /**
     * The cursor must include the SIZE, BUCKET_DISPLAY_NAME and DATA columns, since each is read
     * by name.
     */
    public static boolean isValidImage(Cursor cursor, String workDir, String storageDir) {
        int image_size = cursor.getInt(cursor.getColumnIndex(ImageColumns.SIZE));
        String bucket_name = cursor.getString(cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME));
        String bucket_url = cursor.getString(cursor.getColumnIndex(ImageColumns.DATA));
        // Rejects an empty path, a size from 1 to 5119 bytes, a path under the work directory or
        // the dot-prefixed storage path, and a bucket named "cache"; a 3000-byte image is dropped,
        // but one reporting size 0 is kept.
        return !(TextUtils.isEmpty(bucket_url)
                || ((image_size < sMinImageSize && image_size > 0))
                || bucket_url.startsWith(workDir)
                || bucket_url.startsWith(storageDir)
                || sExcludedBucketName.equals(bucket_name)
        );
    }

    public static Bitmap decodeAlbumThumbnail(Album album) {
        return createThumbnail(album.parseUri());
    }


    /**
     * Must run before thumbnails are made, since createThumbnail reads the sizes at call time.
     */
    public static void updateThumbnailSize() {
        DeviceInfor.ScreenType type = DeviceInfor.mScreenType;
        // Despite its name, dpi holds the screen's pixel count.
        final int dpi = DeviceInfor.DisplayHeight() * DeviceInfor.DisplayWidth();
        if (type == DeviceInfor.ScreenType.PAD) {
            sThumbHeight = 180;
            sThumbWidth = 240;
        } else if (type == DeviceInfor.ScreenType.PHONE) {
            // For example, a 1280x800 phone has exactly 1,024,000 pixels and gets 200x150; smaller
            // phones keep the current size.
            if (dpi >= 1024000) {
                sThumbHeight = 150;
                sThumbWidth = 200;
            }
        }
    }

    /**
     * Posts filePath to sUploadUrl under the form field "upfile", so an upload URL must already
     * have been stored. The caller gets the uploader back and the outcome through the activity's
     * handler.
     */
    public static FileUploader startUpload(final ActivityBase activity, String filePath, boolean needDeletePathFile) {
        APP.showProgressDialog(APP.getString(R.string.upload_icon_msg_wait));

        FileUploader uploader = new FileUploader();
        uploader.setListener(new UploadEventListener() {
            @Override
            public void onEvent(int msg, Object param) {
                switch (msg) {
                    case 0: {
                        APP.hideProgressDialog();
                        // The dialog is hidden only for events 0 and 5; other events are ignored
                        // and leave it showing.
                        activity.getHandler().sendEmptyMessage(8101);
                        break;
                    }
                    case 5: {
                        APP.hideProgressDialog();
                        Message message = new Message();
                        message.what = 8100;
                        // param is dereferenced unconditionally, so event 5 must always carry a
                        // non-null argument.
                        message.obj = param.toString();
                        activity.getHandler().sendMessage(message);
                        // After this event the slide content is flagged to be reloaded.
                        SlideManager.getInstance().setForceRefresh(true);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        uploader.prepare(filePath, sUploadUrl, "upfile", needDeletePathFile);
        uploader.send();
        return uploader;
    }

    /**
     * Always writes the same cache file name, so each call replaces the previous compressed image.
     */
    public static String compressToCache(String originPicPath) {
        return compressImage(originPicPath, "icon_photo_cache.jpg");
    }

    public static String compressImage(String originPicPath, String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image's dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originPicPath, options);
        long outWidth = options.outWidth;
        long outHeight = options.outHeight;
        // Estimates memory at 4 bytes per pixel and aims for about 1 MB.
        long mem = outWidth * outHeight * 4L;
        long targetMem = 1024 * 1024L;
        // Integer division runs before the square root. A 4000x3000 photo needs 48,000,000 bytes,
        // 45 times the target; its root of 6.7 truncates to 6, which the decoder rounds down to
        // the power of two 4, giving 1000x750. An 800x600 image yields 1 and stays full size, and
        // anything under 1 MB yields 0, which the decoder treats as 1.
        int inSampleSize = (int) Math.sqrt(mem / targetMem);
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap1 = BitmapFactory.decodeFile(originPicPath, options);
        String filePath = PATH.getCacheDir() + fileName;
        saveBitmapToFile(bitmap1, filePath);
        return filePath;
    }

    /**
     * Any existing file is deleted first, then the bitmap is written as JPEG at quality 100.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String path) {
        File f = new File(path);
        try {
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fOut;
            fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getAvailableMemoryMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long availMem = mi.availMem;
        // Converts bytes to whole megabytes by truncation; 1,610,612,736 bytes gives 1536.
        return (int) (availMem / 1024 / 1024);
    }

    /**
     * Adding 1 before truncating rounds a fractional result up but also adds a pixel to exact
     * ones: 10 dp at density 2.625 is 26.25, giving 27, while at density 1.5 it is 15.0, giving
     * 16.
     */
    public static int dipToPx(int dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, APP
                .getAppContext().getResources().getDisplayMetrics()) + 1);
    }
}
