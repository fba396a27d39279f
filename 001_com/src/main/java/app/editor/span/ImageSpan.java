/*
 * Shows an image inside the editor text and drives its transfer. A span built from a local path
 * compresses the file and uploads it. A span built from existing image URLs downloads the image
 * instead. The int field state selects what drawContent paints: the image alone, a spinner with a
 * progress label, a retry icon with a hint, or a path error. The upload and download callbacks
 * switch state and ask the callback to redraw. The retry area is recomputed on each draw in a
 * failed state, and a touch there restarts the upload or the download. init's steps run in a fixed
 * order: sizing needs the resolved path, the text widths need the final view width, and the
 * transfer starts last.
 */
package app.editor.span;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.FileUploader;
import com.torbedor.iReader.core.download.UploadEventListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressDrawable;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.uploadicon.UploadIconHelper;

import org.json.JSONObject;

public class ImageSpan extends EditorSpan {
	/**
	 * Upload and download share STATE_UPLOADED as their success state. A state of 0, before any
	 * transfer begins, makes drawContent paint nothing.
	 */
	private final static int STATE_UPLOADING = 1;
	private final static int STATE_UPLOAD_FAILED = 2;
	private final static int STATE_UPLOADED = 3;
	private final static int STATE_DOWNLOADING = 4;
	private final static int STATE_DOWNLOAD_FAILED = 5;
	private final static int STATE_PATH_ERROR = 6;

	private final static int iconGap = Util.dipToPixelRounded(8);
	private final static int loadingSize = Util.dipToPixelRounded(16);
	private final static int retryPadding = Util.dipToPixelRounded(5);

	private int state;

	private int uploadingWidth;
	private int uploadFailWidth;
	private int downloadingWidth;
	private int downloadFailWidth;
	private int pathErrorWidth;

	private int textHeight;

	private ImgInsertInfo insertInfo;
	private MaterialProgressDrawable loadingDrawable;
	private String uploadingText;
	private String downloadingText;
	private String uploadFailText;
	private String downloadFailText;
	private String loadFailText;
	private String pathErrorText;
	private String hintText;
	private Paint backgroundPaint;
	private Paint textPaint;
	private Paint bitmapPaint;
	private Drawable reloadIcon;

	private Rect imageRect;
	private Rect retryRect;

	private int viewWidth;
	private int viewHeight;

	private int imageWidth;
	private int imageHeight;

	private Bitmap imageBitmap;

	private String localTempPath;

	private FileUploader uploader;

	private Drawable.Callback drawableCallback;

	public ImageSpan(String localPath, String circleId) {
		insertInfo = new ImgInsertInfo();
		insertInfo.mLocalPath = localPath;
		insertInfo.mCircleId = circleId;
		init(true);
	}

	/**
	 * Info that already has image URLs is treated as remote and downloaded. Otherwise it is
	 * treated as a local file to upload.
	 */
	public ImageSpan(ImgInsertInfo imgInsertInfo) {
		insertInfo = imgInsertInfo;
		init(!insertInfo.hasImageUrls());
	}

	private void init(boolean isLocal) {
		// The path must be resolved before computeSize reads the file's dimensions.
		resolveLocalPath(isLocal);
		backgroundPaint = new Paint();
		backgroundPaint.setColor(APP.getResources().getColor(R.color.color_fff5f5f5));
		bitmapPaint = new Paint();
		textPaint = new Paint();
		textPaint.setTextSize(Util.dipToPixelRounded(13));
		textPaint.setAntiAlias(true);
		textPaint.setColor(APP.getResources().getColor(R.color.color_A6222222));
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// The full text height from top to bottom is used to centre the labels vertically next to
		// the icons.
		textHeight = (int) (fontMetrics.bottom - fontMetrics.top);
		if (isLocal) {
			uploadingText = APP.getString(R.string.editor_zyimgspan_uploading);
			uploadFailText = APP.getString(R.string.editor_zyimgspan_uploadfail);
			pathErrorText = APP.getString(R.string.editor_zyimgspan_path_error);
		} else {
			downloadingText = APP.getString(R.string.editor_zyimgspan_downloading);
			downloadFailText = APP.getString(R.string.editor_zyimgspan_downloadfail);
		}
		loadFailText = APP.getString(R.string.editor_zyimgspan_loadfailsimple);
		initLoadingDrawable();
		reloadIcon = APP.getResources().getDrawable(R.drawable.zyeditor_span_reload);
		int reloadSize = Util.dipToPixelRounded(20);
		reloadIcon.setBounds(0, 0, reloadSize, reloadSize);

		computeSize(isLocal);

		if (isLocal) {
			uploadingWidth = loadingSize + iconGap + (int) textPaint.measureText(uploadingText);
			hintText = uploadFailText;
			uploadFailWidth = reloadIcon.getIntrinsicWidth() + iconGap + (int) textPaint.measureText(hintText);
			// If the icon, the gap and the failure hint would be wider than the view, the
			// alternative loadFailText is measured and used as the hint instead.
			if (uploadFailWidth > getWidth()) {
				hintText = loadFailText;
				uploadFailWidth = reloadIcon.getIntrinsicWidth() + iconGap + (int) textPaint.measureText(hintText);
			}
			pathErrorWidth = (int) textPaint.measureText(pathErrorText);
		} else {
			downloadingWidth = loadingSize + iconGap + (int) textPaint.measureText(downloadingText);
			hintText = downloadFailText;
			downloadFailWidth = reloadIcon.getIntrinsicWidth() + iconGap + (int) textPaint.measureText(hintText);
			if (downloadFailWidth > getWidth()) {
				hintText = loadFailText;
				downloadFailWidth = reloadIcon.getIntrinsicWidth() + iconGap + (int) textPaint.measureText(hintText);
			}
		}

		// The EditorSpan constructor ran updateOffset while viewWidth was still 0. It must run
		// again now that computeSize has set the real width, or the image would not be centred.
		updateOffset();
		retryRect = new Rect();
		if (isLocal) {
			startUpload();
		} else {
			startDownload();
		}
	}

	private void resolveLocalPath(boolean isLocal) {
		// For the camera capture path only, the capture is compressed into a file named from the
		// hash of the path plus the current time. The original is then deleted, so the span no
		// longer points at the shared capture path. If compression yields no file, the path stays
		// as it was and localTempPath is cleared.
		if (isLocal && !StringUtil.isEmpty(insertInfo.mLocalPath) && UploadIconHelper.sCameraCapturePath.equals(insertInfo.mLocalPath) && FILE.isExist(insertInfo.mLocalPath)) {
			String tmpLocalPath = insertInfo.mLocalPath + System.currentTimeMillis();
			localTempPath = UploadIconHelper.compressImage(insertInfo.mLocalPath, String.valueOf(tmpLocalPath.hashCode()));
			if (FILE.isExist(localTempPath)) {
				FILE.deleteFileSafe(insertInfo.mLocalPath); // 删除原文件
				insertInfo.mLocalPath = localTempPath; // 替换新文件
			} else {
				localTempPath = "";
			}
		}
	}

	private void initLoadingDrawable() {
		loadingDrawable = new MaterialProgressDrawable(APP.getAppContext());
		loadingDrawable.setBackgroundColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
		loadingDrawable.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
		int mProgressStokeWidth = Util.dipToPixelRounded(2); // 描边大小默认2dp
		loadingDrawable.setSizeParameters(loadingSize, loadingSize, (loadingSize - mProgressStokeWidth * 2) / 2,
				mProgressStokeWidth, 0f, 0f);
		loadingDrawable.setAlpha(255);
		loadingDrawable.setBounds(0, 0, loadingSize, loadingSize);

		// Each invalidate from the spinner animation is turned into onContentChanged, so the
		// editor redraws the span. The scheduling methods do nothing.
		drawableCallback = new Drawable.Callback() {
			@Override
			public void invalidateDrawable(@NonNull Drawable who) {
				if (null != callback) {
					callback.onContentChanged(ImageSpan.this);
				}
			}

			@Override
			public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {

			}

			@Override
			public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {

			}
		};
		loadingDrawable.setCallback(drawableCallback);
	}

	private void computeSize(boolean isLocal) {
		final int widthThresholdFullScreen = Util.dipToPixelRounded(134);
		viewWidth = Util.dipToPixelRounded(100);
		viewHeight = viewWidth;
		// With no row width, the size stays the 100 dp square default and imageRect stays null.
		if (fullWidth > 0) {
			if (isLocal && !StringUtil.isEmpty(insertInfo.mLocalPath) && FILE.isExist(insertInfo.mLocalPath)) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				BitmapFactory.decodeFile(insertInfo.mLocalPath, options);
				// Decoding with default options reads the whole bitmap, and only the reported
				// width and height are kept. They are also stored back into the info.
				imageWidth = options.outWidth;
				imageHeight = options.outHeight;
				insertInfo.width = imageWidth;
				insertInfo.height = imageHeight;
			} else if (!isLocal && null != insertInfo) {
				imageWidth = insertInfo.width;
				imageHeight = insertInfo.height;
			}
			// The height cap is 16/9 of the usable width.
			int maxWidth = fullWidth - innerMargin * 2;
			int maxHeight = maxWidth * 16 / 9;
			// A mid-sized image is scaled up to the full width, keeping its aspect ratio. For
			// example, with a maxWidth of 900 and an image of 300x400 above the threshold, the
			// ratio is 1/3, which gives 900x1200.
			if (imageWidth > widthThresholdFullScreen && imageWidth < maxWidth) { // 宽度适应权重
				float ratio = (imageWidth + 0.0f) / maxWidth;
				imageWidth = maxWidth;
				imageHeight = (int) (imageHeight / ratio);
			}
			// Height is capped next. For example, with a maxWidth of 900, maxHeight is 1600. A
			// 600x2400 image first widens to 900x3600, then the ratio 2.25 brings it to 400x1600.
			if (imageHeight > maxHeight) {
				// 高度超限适应权重
				float ratio = (imageHeight + 0.0f) / maxHeight;
				imageHeight = maxHeight;
				imageWidth = (int) (imageWidth / ratio);
			}
			if (imageWidth > maxWidth) {
				// 宽度超限适应权重
				float ratio = (imageWidth + 0.0f) / maxWidth;
				imageWidth = maxWidth;
				imageHeight = (int) (imageHeight / ratio);
			}
			// The view never shrinks below the default square. A smaller image is centred inside
			// it by drawImage.
			if (viewWidth < imageWidth) {
				viewWidth = imageWidth;
			}
			if (viewHeight < imageHeight) {
				viewHeight = imageHeight;
			}
			imageRect = new Rect(0, 0, imageWidth, imageHeight);
		}
	}

	/**
	 * Returns false, and sets the path-error state, when the source file is missing. Otherwise it
	 * makes sure localTempPath holds a compressed copy to upload.
	 */
	private boolean prepareLocalFile() {
		boolean prepareOk = true;
		if (StringUtil.isEmpty(insertInfo.mLocalPath) || !FILE.isExist(insertInfo.mLocalPath)) {
			state = STATE_PATH_ERROR;
			prepareOk = false;
		} else {
			// A copy already produced by resolveLocalPath is reused. Otherwise a new copy is named
			// after the hash of the source path, so each retry writes to the same name.
			if (!StringUtil.isEmpty(localTempPath) && localTempPath.equals(insertInfo.mLocalPath)) {
				// 该路径有效
			} else {
				localTempPath = UploadIconHelper.compressImage(insertInfo.mLocalPath, String.valueOf(insertInfo.mLocalPath.hashCode()));
			}
		}
		return prepareOk;
	}

	private void startUpload() {
		boolean prepareOk = prepareLocalFile();
		if (prepareOk) {
			String url = URL.URL_EDITOR_IMG_UPLOAD + insertInfo.mCircleId;
			// A previous upload still in flight is cancelled before a new uploader replaces it.
			if (null != uploader) {
				uploader.cancel();
			}
			uploader = new FileUploader();
			uploader.setListener(new UploadEventListener() {
				@Override
				public void onEvent(int msg, Object param) {
					switch (msg) {
					// Listener events arrive off the UI thread. Each handled case posts its state
					// change to the UI thread, where drawing reads the state.
					case 0:
						IreaderApplication.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onUploadFailed();
							}
						});
						break;
					// Event 5 carries the response text. Only a code of 0 together with both image
					// URLs counts as success. A parse error or a missing body falls through to
					// onUploadFailed.
					case 5:
						IreaderApplication.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								boolean success = false;
								try {
									JSONObject root = new JSONObject(String.valueOf(param));
									int code = root.optInt("code");
									if (code == 0) {
										if (null == insertInfo) {
											insertInfo = new ImgInsertInfo();
										}
										JSONObject body = root.optJSONObject("body");
										insertInfo.showImgurl = body.optString("showImgurl");
										insertInfo.saveImgurl = body.optString("saveImgurl");
										if (insertInfo.hasImageUrls()) {
											success = true;
											String tmpPath = PluginRely.getDownloadFullIconPathHashCode(insertInfo.showImgurl);
											// The compressed file is moved to the cache path
											// derived from the display URL, so the loader can read
											// it as that URL's cached image without downloading it
											// again.
											FILE.rename(localTempPath, tmpPath);
											imageBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), tmpPath, imageWidth, imageHeight);
										}
									}
								} catch (Exception e) {
								}
								if (success) {
									onLoadSuccess();
								} else {
									onUploadFailed();
								}
							}
						});
						break;
					default:
						break;
					}
				}
			});
			// The local copy is shown dimmed while the upload runs. The state is set before send,
			// so events from send find STATE_UPLOADING already in place.
			imageBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), localTempPath, imageWidth, imageHeight);
			uploader.prepare(localTempPath, url, "upfile", false);
			loadingDrawable.start();
			state = STATE_UPLOADING;
			uploader.send();
		}
	}

	private void startDownload() {
		// Without a display URL there is nothing to fetch, so the span goes straight to the
		// download-failed state.
		if (null == insertInfo || StringUtil.isEmpty(insertInfo.showImgurl)) {
			onLoadFailed();
		} else {
			loadingDrawable.start();
			state = STATE_DOWNLOADING;
			String filePath = PluginRely.getDownloadFullIconPathHashCode(insertInfo.showImgurl);
			VolleyLoader.getInstance().get(insertInfo.showImgurl, filePath, new ImageListener() {
				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					// A response with no bitmap, with a recycled bitmap, or with the wrong cache
					// key counts as a failure, the same as an error response.
					if (null != response.mBitmap && !response.mBitmap.isRecycled() && response.mCacheKey.equalsIgnoreCase(filePath)) {
						imageBitmap = response.mBitmap;
						onLoadSuccess();
					} else {
						onLoadFailed();
					}
				}

				@Override
				public void onErrorResponse(ErrorVolley error) {
					onLoadFailed();
				}
			});
		}
	}

	private void onUploadFailed() {
		loadingDrawable.stop();
		state = STATE_UPLOAD_FAILED;
		// The compressed copy made for this attempt is removed. A retry through startUpload
		// compresses again.
		if (!StringUtil.isEmpty(localTempPath) && localTempPath.equals(insertInfo.mLocalPath)) {
			// 上传失败不能删除用户原始文件
		} else {
			FILE.delete(localTempPath);
		}
		if (null != callback) {
			callback.onContentChanged(this);
		}
	}

	private void onLoadSuccess() {
		loadingDrawable.stop();
		state = STATE_UPLOADED;
		if (null != callback) {
			callback.onContentChanged(this);
		}
	}

	private void onLoadFailed() {
		loadingDrawable.stop();
		state = STATE_DOWNLOAD_FAILED;
		if (null != callback) {
			callback.onContentChanged(this);
		}
	}

	public ImgInsertInfo getInsertInfo() {
		return insertInfo;
	}

	/**
	 * This method acts only during an upload. Downloads and finished states are left as they are.
	 */
	public void cancel() {
		if (STATE_UPLOADING == state) {
			if (null != uploader) {
				uploader.cancel();
			}
			if (null != loadingDrawable) {
				loadingDrawable.stop();
			}
		}
	}

	/**
	 * The area is live only in the two failed states. Its coordinates come from the last
	 * drawContent in a failed state, so they follow the span's on-screen position.
	 */
	private boolean isInRetryArea(int x, int y) {
		return ((STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state) && x > retryRect.left && x < retryRect.right
				&& y > retryRect.top && y < retryRect.bottom);
	}

	@Override
	public boolean isCloseHit(int x, int y) {
		boolean ret = super.isCloseHit(x, y);
		if (!ret) {
			ret = isInRetryArea(x, y);
		}
		return ret;
	}

	/**
	 * The close icon takes priority. A touch in the retry area is consumed and restarts whichever
	 * transfer failed. Other failed states are not retried here.
	 */
	@Override
	public boolean onClickClose(int x, int y) {
		boolean ret = super.onClickClose(x, y);
		if (!ret && isInRetryArea(x, y)) {
			ret = true;
			if (STATE_UPLOAD_FAILED == state) {
				startUpload();
			} else if (STATE_DOWNLOAD_FAILED == state) {
				startDownload();
			}
		}
		return ret;
	}

	private void drawImage(Canvas canvas) {
		if (STATE_UPLOADING == state || STATE_UPLOAD_FAILED == state || STATE_UPLOADED == state) {
			if (null == imageBitmap || imageBitmap.isRecycled()) {
				canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
			} else {
				// The expression evaluates to an alpha of 38 out of 255, so the image stays faint
				// while uploading or after a failed upload, and is fully opaque once uploaded.
				bitmapPaint.setAlpha(STATE_UPLOADED == state ? 255 : 255 / 255 * 38);
				int diffX = viewWidth - imageWidth;
				int diffY = viewHeight - imageHeight;
				// When the image fills the view, it is drawn directly. Otherwise the grey
				// background fills the view and the image is centred by half the size difference
				// on each axis.
				if (diffX == 0 && diffY == 0) {
					canvas.drawBitmap(imageBitmap, imageRect, imageRect, bitmapPaint);
				} else {
					canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
					canvas.save();
					canvas.translate(diffX / 2, diffY / 2);
					canvas.drawBitmap(imageBitmap, imageRect, imageRect, bitmapPaint);
					canvas.restore();
				}
			}
		} else {
			canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		}
	}

	@Override
	public void drawContent(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start,
			@IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
		if (STATE_UPLOADED == state) {
			drawImage(canvas);
		} else if (STATE_UPLOADING == state || STATE_DOWNLOADING == state) {
			drawImage(canvas);
			int tranX = 0;
			int contentWidth;
			if (STATE_UPLOADING == state) {
				contentWidth = uploadingWidth;
			} else {
				contentWidth = downloadingWidth;
			}
			// The spinner and its label are centred as one group. If the group is wider than the
			// view, it starts at the left edge.
			if (getWidth() > contentWidth) {
				tranX = (getWidth() - contentWidth) / 2;
			}
			int tranY = (getHeight() - loadingSize) / 2;
			canvas.save();
			canvas.translate(tranX, tranY);
			loadingDrawable.draw(canvas);
			// After moving past the spinner and the gap, the text baseline is set to centre the
			// text height on the spinner: the offset is half the height difference minus ascent,
			// and ascent is negative.
			canvas.translate(loadingSize + iconGap, (loadingSize - textHeight) / 2 - textPaint.ascent());
			canvas.drawText((STATE_UPLOADING == state) ? uploadingText : downloadingText, 0, 0, textPaint);
			canvas.restore();
		} else if (STATE_UPLOAD_FAILED == state || STATE_DOWNLOAD_FAILED == state) {
			drawImage(canvas);
			int tranX = 0;
			int contentWidth = (STATE_UPLOAD_FAILED == state) ? uploadFailWidth : downloadFailWidth;
			if (getWidth() > contentWidth) {
				tranX = (getWidth() - contentWidth) / 2;
			}
			int tranY = (getHeight() - reloadIcon.getIntrinsicHeight()) / 2;
			canvas.save();
			canvas.translate(tranX, tranY);
			// The retry rectangle is built in the same coordinates as the bounds, and covers the
			// icon and hint plus retryPadding above and below for easier touching.
			retryRect.left = bounds.left + tranX;
			retryRect.top = bounds.top + tranY - retryPadding;
			retryRect.right = retryRect.left + contentWidth;
			retryRect.bottom = retryRect.top + reloadIcon.getIntrinsicHeight() + retryPadding * 2;
			reloadIcon.draw(canvas);
			canvas.translate(reloadIcon.getIntrinsicWidth() + iconGap, (reloadIcon.getIntrinsicHeight() - textHeight) / 2 - textPaint.ascent());
			canvas.drawText(hintText, 0, 0, textPaint);
			canvas.restore();
		} else if (STATE_PATH_ERROR == state) {
			drawImage(canvas);
			int tranX = 0;
			if (getWidth() > pathErrorWidth) {
				tranX = (getWidth() - pathErrorWidth) / 2;
			}
			// The baseline is placed so that the text's full height is centred vertically in the
			// view.
			float tranY = (getHeight() - textHeight) / 2 - textPaint.ascent();
			canvas.save();
			canvas.translate(tranX, tranY);
			canvas.drawText(pathErrorText, 0, 0, textPaint);
			canvas.restore();
		}
	}

	@Override
	public int getHeight() {
		return viewHeight;
	}

	@Override
	public int getWidth() {
		return viewWidth;
	}

	@Override
	public int getTouchPaddingY() {
		return tinyMargin;
	}

	@Override
	public int getTouchPaddingX() {
		return tinyMargin;
	}
}
