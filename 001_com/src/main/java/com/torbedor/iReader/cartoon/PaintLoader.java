/*
 * Collects requests for cartoon chapter heads, keeps one pending request per head path, and serves
 * them on a single worker thread through a priority queue. addTask builds a CartoonHeader, and
 * enqueue either merges it into the pending entry for the same path or registers it and queues it.
 * The worker takes the highest-ranked header and does one of three things: it reads a local epub
 * directly, reuses a head the download manager already holds, or starts a download and blocks on
 * the shared headLock until that task marks it done. The worker's finally block drops each handled
 * path from the pending map, so the path can be requested again. shutdown sets stopped, wakes any
 * wait on the lock and pushes a marker header to unblock take().
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

// Queues cartoon paint header requests and resolves them on a worker thread
public class PaintLoader {
	/**
	 * One entry per head path, so the same head is queued at most once until the worker finishes
	 * it and removes the entry.
	 */
	private final ConcurrentHashMap<String, CartoonHeader> pendingByHeadPath;
	/**
	 * Unbounded, so add never blocks the caller; take() hands out headers in the order set by
	 * CartoonHeader.compareTo.
	 */
	private final PriorityBlockingQueue<CartoonHeader> taskQueue;
	private final CartoonHeadWorkThread workThread;
	/**
	 * The worker checks this before each take and inside the interrupt handler, and returns once
	 * it is set.
	 */
	private boolean stopped;

    /**
     * Static, so every PaintLoader worker and every shutdown share this one monitor. Each download
     * task receives it through setLocker, and its done flag ends the worker's wait.
     */
    private final static com.torbedor.iReader.cartoon.download.CartoonPageDownloadTask.PageLocker headLock = new com.torbedor.iReader.cartoon.download.CartoonPageDownloadTask.PageLocker();

    /**
     * The worker thread starts here and runs until shutdown() sets stopped.
     */
    PaintLoader() {this.pendingByHeadPath = new ConcurrentHashMap<>();
		this.taskQueue = new PriorityBlockingQueue<>();
		this.workThread = new CartoonHeadWorkThread();
		this.workThread.start();
	}
	
	/**
	 * The order matters. First the stopped flag is set, then a worker waiting on headLock is
	 * woken, then a task is queued to unblock take().
	 */
	public void shutdown() {
		this.stopped = true;
		try {
			synchronized (headLock) {
                headLock.notifyAll();
            }
		} catch (Exception e) {
		}
		
		// an empty task wakes the worker thread blocked in take()
		enqueue(new CartoonHeader("", 0, 0, "", -1, ""));
		// The clear comes after the marker is queued, so the marker's own pending entry is dropped
		// too, while the queue still holds the marker for the worker.
		clearPending();
	}

	private void clearPending() {
		synchronized (this.pendingByHeadPath) {
			this.pendingByHeadPath.clear();
		}
	}
	
	/**
	 * The arguments are passed on in the constructor's own order (book, paint, page, epub, fee
	 * type, head path). A non-empty mBookId must be numeric.
	 */
	protected void addTask(String mEpubPath, String mHeadPath, String mBookId, int mPaintId, int mPageId, int mFeeType) {
        CartoonHeader tasker = new CartoonHeader(mBookId, mPaintId, mPageId, mEpubPath, mFeeType, mHeadPath);
        enqueue(tasker);
	}
	
	/**
	 * The whole check-then-add runs under the map's monitor, so two callers with the same head
	 * path cannot both queue it. The second call can only change the pending header's fee type and
	 * time.
	 */
	private void enqueue(CartoonHeader paintHeader) {
		synchronized (this.pendingByHeadPath) {
			CartoonHeader t;
			if (this.pendingByHeadPath.containsKey(paintHeader.headPath)) {
				t = this.pendingByHeadPath.get(paintHeader.headPath);
				// For a head path already pending, the fee type is replaced only by a different
				// fee type, and the timestamp is refreshed.
				if (paintHeader.feeType != t.feeType && CartoonUtil.isFeeType(paintHeader.feeType)) {
					t.feeType = paintHeader.feeType;
					t.updateTime();
				}
			} else if (registerTask(paintHeader)) {
				this.taskQueue.add(paintHeader);
            }
		}
	}	
	
	/**
	 * Returns true only when the path was absent and the header was stored. A caller must queue
	 * the header only on true, or the path would be blocked with nothing in the queue.
	 */
	private boolean registerTask(CartoonHeader tasker) {
		boolean isAdded = false;
		
		synchronized (this.pendingByHeadPath) {
			if (!this.pendingByHeadPath.containsKey(tasker.headPath)) {
				LOG.I("LOG", "PaintId:" + tasker.paintId + " Path:" + tasker.headPath);
				this.pendingByHeadPath.put(tasker.headPath, tasker);
				isAdded = true;
			}
		}
		
		return isAdded;
	}
	
	/**
	 * Removing a path that is absent does nothing. The worker may remove the same path from an
	 * early exit and again from finally without harm.
	 */
	private void removeTask(String headPath) {
		synchronized (this.pendingByHeadPath) {
			if (this.pendingByHeadPath.containsKey(headPath)) {
				this.pendingByHeadPath.remove(headPath);
            }
		}
	}
	
	/**
	 * A mutable request record; feeType and updateTime can change after the header is queued, when
	 * a later request for the same path is merged into it.
	 */
	public static class CartoonHeader implements Comparable<Object> {
		public int paintId;
		public int pageId;
		public String epubPath;
		public String headPath;
		public int feeType;
		public String bookId;
		public String drmKey;
		private long updateTime;

		/**
		 * Returning 1 ranks this after another, so take() yields fee-type tasks first and, at
		 * equal fee type, the most recently updated first.
		 */
		public int compareTo(Object another) {
			return comparePriority((CartoonHeader) another);
		}
		
		public CartoonHeader(String mBookId, int mPaintId, int mPageId, String mEpubPath, int mFeeType, String mHeadPath) {
			this.bookId = mBookId;
			this.paintId = mPaintId;
			this.pageId = mPageId;
			this.epubPath = mEpubPath;
			// An empty book id gives an empty drmKey and skips the int parse; the shutdown marker
			// takes this branch.
			if(StringUtil.isEmpty(mBookId)) {
                this.drmKey = "";
            } else {
                // A non-empty bookId must parse as an int, or this constructor throws
                // NumberFormatException.
                this.drmKey = DrmPaths.getChapterPath(Integer.parseInt(mBookId), mPaintId);
            }
			this.feeType = mFeeType;
			this.headPath = mHeadPath;
			updateTime();
		}
		
		/**
		 * Negative means this header runs first. For example, if this has a fee type and another
		 * does not, Boolean.compare(false, true) = -1. If both match, an updateTime of 2000
		 * against 1000 gives Long.compare(1000, 2000) = -1.
		 */
		public int comparePriority(CartoonHeader another) {
			int result = Boolean.compare(CartoonUtil.isFeeType(another.feeType), CartoonUtil.isFeeType(this.feeType));

			if (result == 0) {
                result = Long.compare(another.updateTime, this.updateTime);
            }

			return result;
		}

		/**
		 * Set at construction and again when enqueue merges a new fee type.
		 */
		private void updateTime() {
			this.updateTime = System.currentTimeMillis();
		}
	}
	
	private class CartoonHeadWorkThread extends Thread {
		private CartoonHeadWorkThread() {
			super("---Cartoon HeadWork Thread");
		}

		/**
		 * Handles one header per loop pass. Each pass ends in finally, which frees the header's
		 * path, whether the pass finished, continued or returned.
		 */
		public void run() {
			CartoonHeader paintHeader = null;

			while(true) {
				try {
					if (PaintLoader.this.stopped) {
						if (paintHeader != null) {
							PaintLoader.this.removeTask(paintHeader.headPath);
						}
						return;
					}
					// Blocks until any header is queued; shutdown's marker guarantees this returns
					// after stopped is set.
					paintHeader = PaintLoader.this.taskQueue
							.take();
					// This clears the lock state from the previous task so the wait below does not
					// see a stale done.
					headLock.reset();
					if (paintHeader == null) {
						if (paintHeader != null) {
							PaintLoader.this.removeTask(paintHeader.headPath);
                        }
						continue;
					}
					// This is the shutdown wake-up marker, so the thread exits if stopped and
					// otherwise skips the task.
					if ((StringUtil.isEmpty(paintHeader.bookId)) && (paintHeader.paintId == 0)) {
						if (PaintLoader.this.stopped) {
							PaintLoader.this.removeTask(paintHeader.headPath);
							return;
						}
						PaintLoader.this.removeTask(paintHeader.headPath);

						continue;
					}

					PATH.getCartoonPaintHeadPath(paintHeader.bookId, String.valueOf(paintHeader.paintId));

                    // True while CartoonHeadManager still lists this paint id as pending; it
                    // forces the download path even when a local epub or a decoded head exists.
                    boolean isFromDrm = com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().pendingPaintIds.contains(paintHeader.paintId);

                    // A local epub is read directly unless the paint is still pending in the
                    // download manager.
                    if ( FILE.isExist(paintHeader.epubPath) && !isFromDrm) {
						sendHeadResult(paintHeader);
					}else{
						// The fee URL is built in every non-local case, though the download task
						// that uses it is queued only when no usable head is found.
						String feeURL = PaintLoader.this.buildFeeUrl(
								paintHeader.bookId, paintHeader.paintId);
						feeURL = URL.appendURLParam(feeURL);

						com.torbedor.iReader.cartoon.download.HeadDownloadTask PaintHeader = new com.torbedor.iReader.cartoon.download.HeadDownloadTask(feeURL, paintHeader);
                        CartoonPaintHead head = com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().getOrDecodeHead(
                                paintHeader.headPath );
                        // An already available head is reused, unless the paint is pending
                        // download.
                        if(head!= null  && !isFromDrm){
                            // The head is delivered with the header's current fee type, which a
                            // merged request may have changed.
                            com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().sendHeadResult(paintHeader.feeType, paintHeader, head);
                        }else {
                            // The lock must be attached before addTask and startTask, so the task
                            // can mark it done even if it finishes before the worker reaches the
                            // wait.
                            PaintHeader.setLocker(headLock);
                            com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().addTask(PaintHeader);
                            com.torbedor.iReader.cartoon.download.CartoonHeadManager.getInstance().startTask(paintHeader.headPath);

                            // wait until the download task signals the header is done
                            synchronized (headLock) {
                                // Checking done under the lock avoids waiting forever when the
                                // task finished before this point. shutdown() also ends this wait
                                // through notifyAll.
                                if (! headLock.done) headLock.wait();
                            }
                        }

					}
				} catch (InterruptedException e) {
					// An interrupt ends the thread only after shutdown, and otherwise the next
					// task is taken.
					if (PaintLoader.this.stopped) {
						if (paintHeader != null) {
							PaintLoader.this.removeTask(paintHeader.headPath);
                        }
						return;
					}
					continue;
				} finally {
					// This runs on every path, including continue and return, so a finished head
					// path can be queued again.
					if (paintHeader != null) {
						PaintLoader.this.removeTask(paintHeader.headPath);
                    }
				}

			}
		}

		/**
		 * Reads the header bytes straight from the local epub through cartcore and parses them. It
		 * posts the result as message 910012, which ActivityCartoon handles in onHeadLoaded.
		 */
		private void sendHeadResult(CartoonHeader tasker) {
			CartoonPaintHead head = CartoonUtil.parseHeader(cartcore.getEpubHeader(tasker.epubPath));
			CartoonHeadResult cResult = new CartoonHeadResult(tasker.feeType, tasker, head);
			APP.sendMessage(910012, cResult);
		}
	}

	/**
	 * Called only by the worker, for heads that must come from the download manager.
	 */
	private String buildFeeUrl(String bookId, int paintId) {
		StringBuilder sb = new StringBuilder();
		// For bookId "12" and paintId 3 the URL is URL_CHAP_FEE + "12&cp=3&rt=3" followed by the
		// pay parameters.
		sb.append(URL.URL_CHAP_FEE).append(bookId);
		sb.append("&cp=").append(paintId);
		sb.append("&rt=3")
				.append(FeeManager.getInstance().buildPayParams());
		return sb.toString();
	}
}
