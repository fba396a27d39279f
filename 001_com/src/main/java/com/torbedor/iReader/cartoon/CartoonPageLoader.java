/*
 * Loads cartoon page bitmaps on a background PageWorker thread fed by a priority queue, trying the
 * shared memory image cache first, then a locally stored chapter file, then a download. submitPage
 * and dispatchTask enqueue work; PageWorker.run takes each task and calls decodeWithToken or
 * decodeOnline. Those methods open the native cartcore, run the DRM token steps, decode the WebP
 * or other image bytes, cache the bitmap and post it through APP.sendMessage. The static loadLock
 * is shared by all instances: applyLoadMode and setLoadMode decide through it whether to download,
 * and the worker waits on it after handing it to the task via setLocker. shutdown sets stopped and
 * dispatches an empty task to wake the blocked worker.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.google.webp.libwebpJNI;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonPageDownloadTask;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import bitmapcache.ImageCache;

import java.util.LinkedHashMap;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 漫画加载器
 * 
 */
public class CartoonPageLoader
{
	/**
	 * Load modes. AUTO asks the user when CartoonHelper.needConfirmDownload requires it; LOADING
	 * and WAITING keep the user's answer from setLoadMode so that later pages skip the prompt.
	 */
	private static final int MODE_AUTO = 0;
	private static final int MODE_LOADING = 1;
	private static final int MODE_WAITING = 2;

	/**
	 * Static, so every loader instance and the static isLoading share one download gate. Its done
	 * flag ends the worker's wait, and its success flag decides whether the page is downloaded and
	 * decoded.
	 */
	private static final CartoonPageDownloadTask.PageLocker loadLock = new CartoonPageDownloadTask.PageLocker();
	/**
	 * Shared result filled by the DRM steps in decodeOnline and reset before each use; shutdown
	 * notifies on it so that a thread waiting on this monitor wakes.
	 */
	private static final CartoonDrmLoader.DrmResult tokenResult = new CartoonDrmLoader.DrmResult();

	private int loadMode;

	private ImageCache imageCache = VolleyLoader.getInstance().getImageLoader().getCache();

	private DiskCacheThread loader;

	/**
	 * take() blocks the worker while this is empty, which is why shutdown must add a sentinel
	 * task; ordering comes from the task's own comparison.
	 */
	private final PriorityBlockingQueue<CartoonPageDownloadTask> pendingTasks;
	/**
	 * Keyed by page path; dispatchTask checks it so a tracked page is not queued twice, and the
	 * worker's finally block removes each entry.
	 */
	private final LinkedHashMap<String, CartoonPageDownloadTask> cacheTasks;

	/**
	 * The worker checks this before and after each blocking step and returns once it is true.
	 */
	private boolean stopped;

	private final PageWorker workThread;

	public CartoonPageLoader()
	{
		// The disk cache thread starts first; after each successful download the worker enqueues a
		// CacheAction on it.
		loader = new DiskCacheThread();;
		loader.start();

		loadMode = MODE_AUTO;
		pendingTasks = new PriorityBlockingQueue<CartoonPageDownloadTask>();
		cacheTasks = new LinkedHashMap<String, CartoonPageDownloadTask>();
		workThread = new PageWorker();
		workThread.start();
	}

	public CartoonPageDownloadTask submitPage(CartoonPaintHead.Page page, String cartoonId, int feeType)
	{
		// paintInfo is kept because decodeRegion and the decode paths read its geometry, offset
		// and head.
		CartoonPageDownloadTask pageTask = new CartoonPageDownloadTask(page.imageUrl, cartoonId, page.head.mChapID, page.index, page.type, feeType, page.title);
		pageTask.paintInfo = page;
		dispatchTask(pageTask);
		return pageTask;
	}

	/**
	 * 关闭加载
	 */
	public void shutdown()
	{
		stopped = true;
		try
		{
			// An empty cartoonId with paintId 0 is the sentinel the worker recognises; adding it
			// can wake a worker blocked in pendingTasks.take() so it sees stopped and returns.
			dispatchTask(new CartoonPageDownloadTask("", "", 0, 0, 0, 0, ""));
			// A thread waiting on loadLock, either in applyLoadMode or after a download, is woken
			// with a reset gate so it does not hang.
			synchronized (loadLock)
			{
				loadLock.reset();
				loadLock.notifyAll();
			}
			synchronized (tokenResult)
			{
				tokenResult.reset();
				tokenResult.notifyAll();
			}
			synchronized (cacheTasks)
			{
				cacheTasks.clear();
			}
			if (loader != null)
			{
				loader.shutdown();
			}
		}
		catch (Exception e) {}
	}

	/**
	 * 任务派发
	 */
	private void dispatchTask(CartoonPageDownloadTask pageTask)
	{
		String filePath = pageTask == null ? "" : pageTask.getPagePath();
		if (pageTask != null)
		{
			// 判断是否有缓存
			Bitmap bitmap = imageCache.get(filePath);
			if (BitmapUtil.isInvalid(bitmap))
			{
				bitmap = imageCache.get(filePath);
			}

			// A cached bitmap is reported but never queued, and pages whose feeType isFeeType
			// rejects get no message at all.
			if (!BitmapUtil.isInvalid(bitmap))
			{
				if (CartoonUtil.isFeeType(pageTask.feeType))
				{
					CartoonDownloadResult cResult = new CartoonDownloadResult(pageTask.cartoonId, pageTask.paintId, pageTask.pageId);
					cResult.mBitmap = bitmap;
					APP.sendMessage(910015, cResult);
				}
			}
			else
			{
				// A page already tracked keeps its existing task. If the new request carries a
				// different fee type that isFeeType accepts, the old task adopts it and refreshes
				// its timestamp, so its result is then sent.
				if (cacheTasks.containsKey(filePath))
				{
					CartoonPageDownloadTask t = cacheTasks.get(filePath);
					if (t != null && t.feeType != pageTask.feeType && CartoonUtil.isFeeType(pageTask.feeType))
					{
						t.setFeeType(pageTask.feeType);
						t.refreshTimestamp();
					}
					return;
				}

				pendingTasks.add(pageTask);
			}
		}
	}

	/**
	 * Keeps the first task stored for a path; a null task is keyed by the empty string.
	 */
	private void cacheTask(CartoonPageDownloadTask pageTask)
	{
		String filepath = pageTask == null ? "" : pageTask.getPagePath();
		synchronized (cacheTasks)
		{
			if (!cacheTasks.containsKey(filepath))
				cacheTasks.put(filepath, pageTask);
		}
	}

	private void removeTask(String pagePath)
	{
		synchronized (cacheTasks)
		{
			cacheTasks.remove(pagePath);
		}
	}

	/**
	 * 清理任务列表
	 */
	public void clearTasks()
	{
		// Both containers are cleared under the cacheTasks monitor; a task the worker has already
		// taken still runs to the end.
		synchronized (cacheTasks)
		{
			cacheTasks.clear();
			pendingTasks.clear();
		}
	}

	/**
	 * An invalid bitmap or an empty key is dropped, so failed decodes never enter the shared
	 * cache.
	 */
	private void cacheBitmap(String keyCache, Bitmap bitmap)
	{
		synchronized (imageCache)
		{
			if (!BitmapUtil.isInvalid(bitmap) && !StringUtil.isEmpty(keyCache))
			{
				imageCache.put(keyCache, bitmap);
			}
		}
	}

	/**
	 * Runs on the worker before a download and leaves its decision in loadLock.success, which the
	 * worker then reads through isLoading. Network type -1 resets the gate, type 3 completes it,
	 * and other types follow loadMode. In AUTO mode with confirmation needed, it posts 910025 to
	 * the current handler after one second, then blocks in loadLock.wait() until setLoadMode or
	 * shutdown notifies. With no handler there is no way to ask, so the gate is reset.
	 */
	public final void applyLoadMode()
	{
		synchronized (loadLock)
		{
			switch (Device.getNetType())
			{
			case -1:
				loadLock.reset();
				break;
			case 3:
				loadLock.complete();
				break;
			default:
			{
				if (loadMode == MODE_LOADING)
					loadLock.complete();
				else if (loadMode == MODE_WAITING)
					loadLock.reset();
				else if (loadMode == MODE_AUTO)
				{
					if (CartoonHelper.needConfirmDownload())
					{
						try
						{
							// Cleared before the prompt so that success reflects only the answer
							// that ends this wait.
							loadLock.success = false;
							Handler handler = APP.getCurrHandler();
							if (handler != null)
							{
								handler.sendEmptyMessageDelayed(910025, 1000L);

								loadLock.wait();
							}
							else
								loadLock.reset();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
						loadLock.complete();
				}
			}
				break;
			}
		}
	}

	/**
	 * Receives the user's answer and stores it in both success and loadMode, so later pages skip
	 * the prompt until resetLoadMode or resetWaitMode returns to AUTO. notify wakes the worker
	 * blocked in applyLoadMode.
	 */
	public final void setLoadMode(boolean isLoad)
	{
		synchronized (loadLock)
		{
			loadLock.success = isLoad;
			if (isLoad)
				loadMode = MODE_LOADING;
			else
				loadMode = MODE_WAITING;
			loadLock.notify();
		}
	}

	public final void resetLoadMode()
	{
		loadMode = MODE_AUTO;
	}

	/**
	 * Undoes only a refusal; a LOADING choice stays in force.
	 */
	public final void resetWaitMode()
	{
		if (loadMode == MODE_WAITING)
			loadMode = MODE_AUTO;
	}

	/**
	 * Static read of the shared gate, so it reflects the last decision made by any instance.
	 */
	public static final boolean isLoading()
	{
		return loadLock.success;
	}

	/**
	 * Used for pages whose head isCartoonLine. Decodes only the rectangle with left 0, top
	 * paintInfo.fileSize, right paintInfo.width and bottom paintInfo.sequence from buffer bytes 0
	 * to size; offset and imageType are ignored. Returns null on failure. A Throwable that is not
	 * an Exception, such as OutOfMemoryError, makes the image loader free memory. The decoder is
	 * recycled in finally.
	 */
	private final Bitmap decodeRegion(CartoonPageDownloadTask tasker, byte[] buffer, int offset, int size, String imageType)
	{
		Bitmap bitmap = null;
		BitmapRegionDecoder regionDecoder = null;
		try
		{
			regionDecoder = BitmapRegionDecoder.newInstance(buffer, 0, size, false);
			bitmap = regionDecoder.decodeRegion(new Rect(0, tasker.paintInfo.fileSize, tasker.paintInfo.width, tasker.paintInfo.sequence), null);
		}
		catch (Exception e)
		{
			LOG.e(e);
		}
		catch (Throwable e)
		{
			if (VolleyLoader.getInstance().getImageLoader() != null)
				VolleyLoader.getInstance().getImageLoader().onLowMemory();
		}
		finally
		{
			if (regionDecoder != null && !regionDecoder.isRecycled())
				regionDecoder.recycle();
		}

		return bitmap;
	}

	/**
	 * Returns null when size is 0. WebP data is decoded natively into an RGB_565 bitmap sized by
	 * webPGetInfo; if that fails, the bitmap is recycled and an RGBA int-array decode is tried
	 * instead. Other formats go through BitmapFactory with offset and the shared decode options.
	 * On OutOfMemoryError, the current activity shows a low-memory toast and finishes on the UI
	 * thread.
	 */
	private final Bitmap decodeBitmap(byte[] buffer, int offset, int size, String imageType)
	{
		Bitmap bitmap = null;

		if (size != 0)
		{
			try
			{
				if (isWebP(buffer))
				{
					int[] width = new int[] { 0 }, height = new int[] { 0 };
					libwebpJNI.webPGetInfo(buffer, size, width, height);

					bitmap = Bitmap.createBitmap(width[0], height[0], Bitmap.Config.RGB_565);
					boolean status = libwebpJNI.webPDecodeRGB565ToBitmap(buffer, size, width, height, bitmap);
					if (!status)
					{
						if (!BitmapUtil.isInvalid(bitmap))
							bitmap.recycle();
						int[] decoded = libwebpJNI.webPDecodeRGBA(buffer, size, width, height);
						if (decoded != null && decoded.length > 0)
						{
							bitmap = Bitmap.createBitmap(decoded, width[0], height[0], Bitmap.Config.RGB_565);
						}
					}
				}
				else
				{
					bitmap = BitmapFactory.decodeByteArray(buffer, offset, size, CartoonUtil.getDecodeOptions());
				}
				if (ConfigMgr.getInstance().getReadConfig().mEnableBitmapEdger)
				{
				}
			}
			catch (OutOfMemoryError e)
			{
				final Activity activity = APP.getCurrActivity();
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run()
						{
							APP.showToast(APP.getResources().getString(R.string.low_memory_tip));
							activity.finish();
						}

					});
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				// not handle
			}
		}

		return bitmap;
	}

	/**
	 * Matches the WebP file signature: the RIFF container tag in bytes 0–3 and the WEBP form tag
	 * in bytes 8–11. The buffer must be longer than 12 bytes, so a 12-byte buffer is rejected.
	 */
	private final boolean isWebP(byte[] data)
	{
		return data != null && data.length > 12 && data[0] == 0x52 && data[1] == 0x49 && data[2] == 0x46 && data[3] == 0x46 && data[8] == 0x57
				&& data[9] == 0x45 && data[10] == 0x42 && data[11] == 0x50;
	}

	/**
	 * Acts only on result code 20708. Message 412 carries paintId in arg1, the caller's error
	 * status in arg2, the error text in obj and the dialog type under KEY_DRM_STATUS.
	 */
	private void notifyDrmError(int paintId, CartoonDownloadResult result, int msgType)
	{
		if (20708 == result.mCode)
		{
			Handler handler = APP.getCurrHandler();
			if (handler != null)
			{
				Message tokenMsg = handler.obtainMessage();
				tokenMsg.what = 412;
				tokenMsg.arg1 = paintId;
				tokenMsg.arg2 = msgType;
				tokenMsg.obj = result.mErrorStr;
				Bundle tokenBundle = new Bundle();
				tokenBundle.putInt("KEY_DRM_STATUS", result.mStatus);
				tokenMsg.setData(tokenBundle);
				handler.sendMessage(tokenMsg);
			}
		}
	}

	/**************************************************************************************************/

	private class PageWorker extends Thread
	{
		/**
		 * Reset to 0 for each task. decodeWithToken and decodeOnline each increment it and give up
		 * once it exceeds 1. Trace: the first call passes at 0 and sets it to 1, the status 2 or 3
		 * retry passes at 1 and sets it to 2, and a third call at 2 sends 910016.
		 */
		private int attemptCount;

		private PageWorker()
		{
			super("---Cartoon PageWork Thread");
		}

		@Override
		public void run()
		{
			CartoonPageDownloadTask tasker = null;
			while (true)
			{
				try
				{
					if (stopped)
						return;
					// Blocks until a task arrives; the finally block removes its path from
					// cacheTasks on every exit from the loop body, including continue.
					tasker = pendingTasks.take();
					// 关闭时投递的空任务
					if (tasker != null && StringUtil.isEmpty(tasker.cartoonId) && tasker.paintId == 0)
					{
						if (stopped)
						{
							return;
						}
						continue;
					}

					// Each task starts with a reset gate, so the done and success flags of the
					// previous page do not carry over.
					loadLock.reset();
					attemptCount = 0;
					// 如果内存中缓存有数据，不走下载
					String dstPath = tasker.getPagePath();
					Bitmap bitmap = imageCache.get(dstPath);
					if (BitmapUtil.isInvalid(bitmap))
					{
						bitmap = imageCache.get(dstPath);
					}
					if (!BitmapUtil.isInvalid(bitmap))
					{
						LOG.I("LOG", "onPageFinish Cache:" + dstPath);
						sendBitmap(tasker, bitmap);
						continue;
					}

					// 本地已有章节文件
					String paintPath = PATH.getPaintPath(tasker.cartoonId, String.valueOf(tasker.paintId));
					// If a local chapter file exists, the page is read from it through
					// decodeWithToken and never downloaded.
					if (FILE.isExist(paintPath))
					{
						decodeWithToken(tasker);
						continue;
					}

					// 在线流程
					if (tasker == null)
						continue;

					String filePath = tasker.getSavePath();
					// The network is used only when the saved page file is missing and
					// applyLoadMode allows it; a refusal sends 910016 for fee-type pages and moves
					// on to the next task.
					if (!FILE.isExist(filePath))
					{
						applyLoadMode();
						if (!isLoading())
						{
							if (CartoonUtil.isFeeType(tasker.feeType))
								APP.sendMessage(910016, new CartoonDownloadResult(tasker.cartoonId, tasker.paintId, tasker.pageId));
							continue;
						}

						if (stopped)
							return;

						// The gate is reset again after applyLoadMode and handed to the task, so
						// the wait below ends only when the download marks it done.
						loadLock.reset();
						tasker.setLocker(loadLock);
						tasker.download();
					}
					else
						loadLock.complete();

					// A saved file completes the gate at once. done is checked before waiting so
					// that a download that has already finished does not block the worker.
					synchronized (loadLock)
					{
						if (!loadLock.done)
							loadLock.wait();
					}

					if (!stopped)
					{
						if (loadLock.success)
						{
							// readData supplies the saved bytes, which decodeOnline checks against
							// the DRM token before decoding.
							loader.enqueue(new DiskCacheThread.CacheAction());
							decodeOnline(tasker, tasker.readData());
						}
						else
							notifyFailure(tasker);
					}
					else
						return;
				}
				catch (InterruptedException e)
				{
					if (stopped)
					{
						return;
					}
				}
				finally
				{
					if (tasker != null)
					{
						removeTask(tasker.getPagePath());
					}
				}
			}
		}

		private void sendBitmap(CartoonPageDownloadTask tasker, Bitmap bitmap)
		{
			if (CartoonUtil.isFeeType(tasker.feeType))
			{
				CartoonDownloadResult cResult = new CartoonDownloadResult(tasker.cartoonId, tasker.paintId, tasker.pageId);
				cResult.mBitmap = bitmap;
				APP.sendMessage(910015, cResult);
			}
		}

		private void sendResult(CartoonPageDownloadTask tasker, CartoonDownloadResult result)
		{
			if (CartoonUtil.isFeeType(tasker.feeType))
			{
				APP.sendMessage(910015, result);
			}
		}

		/**
		 * Takes the chapter's cartcore from the cache (key built with false) or creates one and
		 * loads its token from DrmPaths. While the token is not yet valid, openBook's result picks
		 * a step: 0 marks success, 406 verifies, 407 and 405 request a token with flag true or
		 * false, and 408 sets status 5. The resulting token.status then decides the outcome: 5 and
		 * 4 send 910016 (4 also calls notifyDrmError), 1 marks the core valid, and 2 or 3 reload
		 * the token and recurse within the attemptCount limit.
		 */
		private void decodeWithToken(CartoonPageDownloadTask tasker)
		{
			String cacheKey = CartoonReader.CartcoreCache.buildCacheKey(tasker.cartoonId, tasker.paintId, false);
			cartcore ccore = CartoonReader.CartcoreCache.getCart(cacheKey);

			if (ccore == null)
			{
				ccore = new cartcore(PATH.getPaintPath(tasker.cartoonId, String.valueOf(tasker.paintId)));
				CartoonReader.CartcoreCache.putCart(cacheKey, ccore);
				String tokenPath = DrmPaths.getChapterPath(Integer.parseInt(tasker.cartoonId), tasker.paintId);
				ccore.setToken(tokenPath);
			}

			CartoonDownloadResult cResult = new CartoonDownloadResult(tasker.cartoonId, tasker.paintId, tasker.pageId);
			if (attemptCount > 1)
			{
				if (CartoonUtil.isFeeType(tasker.feeType))
					APP.sendMessage(910016, cResult);
				return;
			}

			attemptCount++;

			int result = 0;
			if (!ccore.isTokenStatus())
			{
				result = ccore.openBook();
				CartoonDrmLoader.DrmResult token = new CartoonDrmLoader.DrmResult();
				switch (result)
				{
				case 0:
					token.status = 1;
					break;

				case 406:
				{
					CartoonDrmLoader drm = new CartoonDrmLoader(tasker.cartoonId, tasker.paintId, false, token);
					drm.verifyDrm();
					break;
				}

				case 407:
				{
					CartoonDrmLoader drm = new CartoonDrmLoader(tasker.cartoonId, tasker.paintId, true, token);
					drm.requestToken();
					break;
				}

				case 405:
				{
					CartoonDrmLoader drm = new CartoonDrmLoader(tasker.cartoonId, tasker.paintId, false, token);
					drm.requestToken();
					break;
				}

				case 408:
					token.status = 5;
					break;

				default:
					break;
				}

				cResult.mCode = token.code;
				cResult.mErrorStr = token.message;
				cResult.mStatus = token.dialogType;

				switch (token.status)
				{
				case 5:
					if (CartoonUtil.isFeeType(tasker.feeType))
						APP.sendMessage(910016, cResult);
					break;

				case 1:
					ccore.setTokenStatus(true);
					break;

				case 4:
					notifyDrmError(tasker.paintId, cResult, token.errorStatus);
					if (CartoonUtil.isFeeType(tasker.feeType))
						APP.sendMessage(910016, cResult);
					break;

				case 2:
				case 3:
				{
					String tokenPath = DrmPaths.getChapterPath(Integer.parseInt(tasker.cartoonId), tasker.paintId);
					ccore.setToken(tokenPath);
					decodeWithToken(tasker);
					return;
				}
				default:
					break;
				}
			}

			if (ccore.isTokenStatus())
			{
				// A pageSize of 0 gives a 512000-byte buffer (1024 × 500). getImageData returns
				// the number of bytes actually read, and that count becomes the decode size.
				int pageSize = tasker.pageSize;
				pageSize = pageSize == 0 ? 1024 * 500 : pageSize;
				byte[] buf = new byte[pageSize];
				Bitmap bitmap = null;
				// Locking on the cartcore class serialises native reads from all cores across
				// threads.
				synchronized (cartcore.class)
				{
					// Line-mode pages are read by paintInfo.offset and region-decoded; other pages
					// are read by pageId.
					if (tasker.paintInfo.head.isCartoonLine())
					{
						pageSize = ccore.getImageData(tasker.paintInfo.offset, pageSize, buf);
						bitmap = decodeRegion(tasker, buf, 0, pageSize, tasker.pageType);
					}
					else
					{
						pageSize = ccore.getImageData(tasker.pageId, pageSize, buf);
						bitmap = decodeBitmap(buf, 0, pageSize, tasker.pageType);
					}
				}

				cacheBitmap(tasker.getPagePath(), bitmap);

				if (CartoonUtil.isFeeType(tasker.feeType))
				{
					cResult.mBitmap = bitmap;
					sendResult(tasker, cResult);
				}
			}

		}

		private void notifyFailure(CartoonPageDownloadTask tasker)
		{
			if (CartoonUtil.isFeeType(tasker.feeType))
			{
				APP.sendMessage(910016, new CartoonDownloadResult(tasker.cartoonId, tasker.paintId, tasker.pageId));
			}
		}

		/**
		 * 转码处理
		 * 
		 */
		private void decodeOnline(CartoonPageDownloadTask tasker, byte[] data)
		{
			// Runs the same DRM flow as decodeWithToken, but on downloaded bytes. The core is
			// cached under the key built with true, and the token is set on every call before
			// decodeOnlinePage checks the data. Results go into the shared tokenResult, which is
			// reset first. Status 1 decodes the whole data array and sends it through sendResult,
			// and status 2 or 3 reloads the token and recurses within the attemptCount limit. An
			// Exception inside the try sends 910016 for fee-type pages.
			LOG.I("LOG", "onPageFinish:" + tasker.pageId + " FeeType:" + tasker.feeType);

			CartoonDownloadResult cResult = new CartoonDownloadResult(tasker.cartoonId, tasker.paintId, tasker.pageId);
			if (attemptCount > 1)
			{
				if (CartoonUtil.isFeeType(tasker.feeType))
					APP.sendMessage(910016, cResult);
				return;
			}

			attemptCount++;

			String key = CartoonReader.CartcoreCache.buildCacheKey(tasker.cartoonId, tasker.paintId, true);
			cartcore core = CartoonReader.CartcoreCache.getCart(key);
			if (core == null)
			{
				core = new cartcore(PATH.getPaintPath(String.valueOf(tasker.cartoonId), String.valueOf(tasker.paintId)));
				CartoonReader.CartcoreCache.putCart(CartoonReader.CartcoreCache.buildCacheKey(tasker.cartoonId, tasker.paintId, true), core);
			}

			String tokenPath = DrmPaths.getChapterPath(Integer.parseInt(tasker.cartoonId), tasker.paintId);
			core.setToken(tokenPath);
			try
			{
				String dstPath = tasker.getPagePath();
				int result = core.decodeOnlinePage(Integer.parseInt(tasker.cartoonId), tasker.paintId, data);
				tokenResult.reset();
				switch (result)
				{
				case 0:
					tokenResult.status = 1;
					break;

				case 406:
				{
					CartoonDrmLoader drm = new CartoonDrmLoader(tasker.cartoonId, tasker.paintId, false, tokenResult);
					drm.verifyDrm();
					break;
				}

				case 407:
				{
					CartoonDrmLoader drm = new CartoonDrmLoader(tasker.cartoonId, tasker.paintId, true, tokenResult);
					drm.requestToken();
					break;
				}

				case 405:
				{
					CartoonDrmLoader drm = new CartoonDrmLoader(tasker.cartoonId, tasker.paintId, false, tokenResult);
					drm.requestToken();
					break;
				}

				case 408:
					tokenResult.status = 5;
					break;

				default:
					break;
				}

				cResult.mCode = tokenResult.code;
				cResult.mErrorStr = tokenResult.message;
				cResult.mStatus = tokenResult.dialogType;

				switch (tokenResult.status)
				{
				case 5:
					if (CartoonUtil.isFeeType(tasker.feeType))
						APP.sendMessage(910016, cResult);
					break;
				case 1:
				{
					core.setTokenStatus(true);

					Bitmap bitmap = null;
					// Line-mode pages decode only their region of the downloaded bytes; others
					// decode the full array.
					if (tasker.paintInfo.head.isCartoonLine())
						bitmap = decodeRegion(tasker, data, 0, data.length, tasker.pageType);

					else
						bitmap = decodeBitmap(data, 0, data.length, tasker.pageType);

					cacheBitmap(tasker.getPagePath(), bitmap);

					cResult.mBitmap = bitmap;
					sendResult(tasker, cResult);
					break;
				}
				case 4:
				{
					notifyDrmError(tasker.paintId, cResult, tokenResult.errorStatus);
					if (CartoonUtil.isFeeType(tasker.feeType))
						APP.sendMessage(910016, cResult);
					break;
				}

				case 2:
				case 3:
				{
					core.setToken(tokenPath);
					decodeOnline(tasker, data);
					return;
				}

				default:
					break;
				}
			}
			catch (Exception e)
			{
				if (CartoonUtil.isFeeType(tasker.feeType))
					APP.sendMessage(910016, cResult);
				e.printStackTrace();
			}
		}

	}
	/**************************************************************************************************/
}
