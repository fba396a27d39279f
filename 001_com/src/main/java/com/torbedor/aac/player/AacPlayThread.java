/*
 * Plays decoded AAC frames on its own thread, while an AacDecodeThread sharing one lock feeds them
 * through onWriteFrame into a list capped at CACHE_SIZE. The play loop waits for BATCH_SIZE
 * frames, or for end or error, then swaps the list out, writes its frames to the track outside the
 * lock and reports each timestamp. Both threads start paused: resume starts the track and
 * decoding, stop ends both, and seekTo empties the list and cuts the current batch short.
 */
package com.torbedor.aac.player;

import android.util.Log;

import com.torbedor.aac.datasource.IAacDecodeDataSource;

import java.util.ArrayList;

public class AacPlayThread implements AacDecodeThread.IDecodeListener, Runnable
{
	private AacDecodeThread mDecodeThread;
	private final Object mLock;

	private AudioTrack mTrack;

	/**
	 * At 30 held frames onWriteFrame refuses, so the decode thread keeps the frame and pauses
	 * until the play loop takes the list.
	 */
	private static final int CACHE_SIZE = 30;
	/**
	 * Each frame added from the fifth on wakes the play loop; with fewer frames it keeps waiting
	 * while decoding goes on.
	 */
	private static final int BATCH_SIZE = 5;
	private ArrayList<AacFrame> mFrames = new ArrayList<AacFrame>();
	private boolean mDecodeComplete;
	private AacError mDecodeError;

	/**
	 * True while a batch is played outside the lock; only then does seekTo set mBreakPlayLoop,
	 * which drops the rest of that batch.
	 */
	private boolean mBeginPlayLoop;
	private boolean mBreakPlayLoop;

	private static final int STATE_PAUSE = 0;
	private static final int STATE_RESUME = 1;
	private static final int STATE_STOP = 2;
	private int mState;
	private IPlayListener mListener;

	public static interface IPlayListener
	{
		public void onPlayFrame(AacPlayThread thread, long timestamp);

		public void onPlayError(AacPlayThread thread, AacError error);

		public void onPlayComplete(AacPlayThread thread);
	}

	public AacPlayThread(AacDecoder decoder, IAacDecodeDataSource dataSource, AudioTrack track)
	{
		mLock = new Object();
		mTrack = track;
		mDecodeThread = new AacDecodeThread(mLock, decoder, dataSource);
		mDecodeThread.setDecodeListener(this);
		mState = STATE_PAUSE;
		Thread thread = new Thread(this);
		thread.setName("AacPlayThread");
		thread.start();
	}

	/**
	 * The play thread runs from the constructor on, so the listener is set under the lock and the
	 * thread woken: a failure it found before then waits for it.
	 */
	public void setPlayListener(IPlayListener listener)
	{
		synchronized (mLock)
		{
			mListener = listener;
			mLock.notifyAll();
		}
	}



	public void pause()
	{
		synchronized (mLock)
		{
			if (mState == STATE_RESUME)
			{
				if (mTrack != null)
				{
					mTrack.pause();

				}
				mDecodeThread.pauseDecode();
				mState = STATE_PAUSE;

			}
		}

	}

	public void resume()
	{
		synchronized (mLock)
		{
			if (mState == STATE_PAUSE)
			{
				if (mTrack != null)
				{
					mTrack.play();
				}
				mDecodeThread.resumeDecode();
				mState = STATE_RESUME;
				mLock.notifyAll();

			}
		}
	}

	/**
	 * Stop is final, and a stopped player cannot resume; the run loop also calls it, under the
	 * same lock, before reporting an end or an error.
	 */
	public void stop()
	{
		synchronized (mLock)
		{
			if (mState != STATE_STOP)
			{

				mDecodeThread.stopDecode();
				if (mTrack != null)
				{
					mTrack.release();
				}

				mState = STATE_STOP;
				mLock.notifyAll();
			}

		}

	}

	/**
	 * Decoding restarts here even while playback is paused, filling the list up to CACHE_SIZE.
	 */
	public void seekTo(int msec)
	{
		synchronized (mLock)
		{
			if (mState != STATE_STOP)
			{
				mFrames.clear();
				mDecodeComplete = false;
				mDecodeError = null;
				mDecodeThread.seekTo(msec);


				if (mBeginPlayLoop)
				{
					mBreakPlayLoop = true;
				}
			}
		}
	}

	public boolean onWriteFrame(AacDecodeThread thread, AacFrame frame)
	{
		synchronized (mLock)
		{
			if (mFrames.size() >= CACHE_SIZE)
			{
				return false;
			}
			mFrames.add(frame);


			if (mFrames.size() >= BATCH_SIZE)
			{


				mLock.notifyAll();
			}
			return true;
		}
	}

	public void onDecodeError(AacDecodeThread thread, AacError error)
	{
		synchronized (mLock)
		{
			mDecodeError = error;
			mLock.notifyAll();
		}
	}

	public void onDecodeComplete(AacDecodeThread thread)
	{
		synchronized (mLock)
		{
			mDecodeComplete = true;
			mLock.notifyAll();
		}
	}

	@Override
	public void run()
	{
		ArrayList<AacFrame> cache;
		while (true)
		{
			cache = null;
			synchronized (mLock)
			{






				if (mState == STATE_STOP)
				{
					break;
				}

				if (mTrack == null)
				{
					if (mListener == null)
					{
						try
						{
							mLock.wait();
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						continue;
					}
					stop();
					mListener.onPlayError(this, new AacError(EnumError.PLAYER_INIT_FAIL));
					break;
				}

				// End or error is reported only when the list is empty, so frames already decoded
				// play first.
				if (mFrames.size() == 0)
				{
					if (mDecodeComplete)
					{
						stop();
						mListener.onPlayComplete(this);
						break;
					} else if (mDecodeError != null)
					{
						stop();
						mListener.onPlayError(this, mDecodeError);
						break;
					}
				}




				// After end or error, a short remainder such as 3 frames is played instead of
				// waiting for 5.
				if (mFrames.size() < BATCH_SIZE && !mDecodeComplete && mDecodeError == null)
				{
					try
					{
						Log.e("MD_DEBUG", "player wait.");

						mLock.wait();

					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					continue;
				}

				// Swapping in a new list lets decoding continue during playback; resumeDecode
				// restarts a decoder that paused on a full list.
				cache = mFrames;
				mFrames = new ArrayList<AacFrame>();
				mDecodeThread.resumeDecode();
				mBeginPlayLoop = true;
				mBreakPlayLoop = false;

			}
			// the index only advances once a frame has been played
			for (int i = 0; i < cache.size(); )
			{
				AacFrame frame = cache.get(i);


				// Written outside the lock so the decode thread and control calls are not held up.
				int writeCount = mTrack.write(frame.frameData, 0, frame.frameData.length);


				synchronized (mLock)
				{
					// The frame is already in the track, so a pause waits here until resume or stop
					// and the frame is not written again.
					while (mState == STATE_PAUSE)
					{
						try
						{
							mLock.wait();
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					if (mState == STATE_STOP)
					{
						break;
					}

					if (mBreakPlayLoop)
					{
						break;
					}

					// A negative count from the track stops playback and is reported as DATA_BAD.
					if (writeCount >= 0)
					{
						mListener.onPlayFrame(this, frame.frameTimeStamp);
						i++;
					} else
					{
						stop();
						mListener.onPlayError(this, new AacError(EnumError.DATA_BAD));
						break;
					}
				}
			}

			// A stop seen in the batch loop ends the thread here.
			if (mState == STATE_STOP)
			{
				break;
			}

			synchronized (mLock)
			{
				mBeginPlayLoop = false;
			}
		}
	}
}
