/*
 * Decodes AAC frames on its own thread, started paused, and hands each one to a listener. Control
 * calls and the loop share a lock supplied by the caller, and listener callbacks run while holding
 * it. A refused frame is kept and decoding pauses until resumeDecode is called; seeks are recorded
 * under the lock and applied before the next decode.
 */
package com.torbedor.aac.player;

import com.torbedor.aac.datasource.IAacDecodeDataSource;

public class AacDecodeThread implements Runnable
{
	private static final int STATE_PAUSE = 0;
	private static final int STATE_RESUME = 1;
	private static final int STATE_STOP = 2;
	private int mState = STATE_PAUSE;
	private AacDecoder mDecoder;
	private IAacDecodeDataSource mDataSource;
	private int mSeekPos = -1;
	/**
	 * A decoded frame the listener has not yet accepted; it is offered again before any new
	 * decode.
	 */
	private AacFrame mResumeFrame;
	private int mCurrentPosition = 0;
	private final Object mLock;

	/* 用于测试解码耗时 */
	public static final boolean DEBUG_TIME = false;
	private int mDecodeFrameCount;
	private long mDecodeFrameTime;
	private long mDecodeFrameMinTime;
	private long mDecodeFrameMaxTime;

	private IDecodeListener mListener;

	public static interface IDecodeListener
	{
		public boolean onWriteFrame(AacDecodeThread thread, AacFrame frame);

		public void onDecodeError(AacDecodeThread thread, AacError error);

		public void onDecodeComplete(AacDecodeThread thread);

	}

	public AacDecodeThread(Object lock, AacDecoder decoder, IAacDecodeDataSource dataSource)
	{
		mDecoder = decoder;
		mDataSource = dataSource;
		mLock = lock;
		mState = STATE_PAUSE;
		Thread thread = new Thread(this);
		thread.setName("AacDecodeThread");
		thread.start();
	}

	public void setDecodeListener(IDecodeListener listener)
	{
		mListener = listener;
	}

	public void resumeDecode()
	{
		synchronized (mLock)
		{
			if (mState == STATE_PAUSE)
			{
				mDataSource.resumeRead();
				mState = STATE_RESUME;
				mLock.notifyAll();
			}
		}
	}

	/**
	 * Cancelling the read lets a decode that is blocked on data return; no notify is needed,
	 * because the loop sees the new state itself.
	 */
	public void pauseDecode()
	{
		synchronized (mLock)
		{
			if (mState == STATE_RESUME)
			{
				mDataSource.cancelRead();
				mState = STATE_PAUSE;
			}
		}
	}

	public void stopDecode()
	{

		synchronized (mLock)
		{
			if (mState != STATE_STOP)
			{
				mDataSource.cancelRead();
				mState = STATE_STOP;
				mLock.notifyAll();
			}
		}
	}

	/**
	 * This also resumes decoding when it was paused, since resumeDecode then finds PAUSE; after
	 * stop nothing restarts and the seek is never applied.
	 */
	public void seekTo(int msec)
	{
		synchronized (mLock)
		{
			pauseDecode();
			mResumeFrame = null;
			mSeekPos = msec;
			resumeDecode();
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			synchronized (mLock)
			{
				if (mState == STATE_STOP)
				{
					break;
				}

				if (mState == STATE_PAUSE)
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

				if (mResumeFrame != null)
				{
					if (mListener.onWriteFrame(this, mResumeFrame))
					{
						mResumeFrame = null;
					} else
					{
						mState = STATE_PAUSE;
						continue;
					}
				}

				if (mSeekPos != -1)
				{
					// The position is multiplied by 1000, e.g. 2500 ms becomes 2500000; reading is
					// enabled again once the decoder has moved.
					mDecoder.seekTo(mSeekPos * 1000L);
					mDataSource.resumeRead();
					mSeekPos = -1;
				}
			}

			// Decoding runs outside the lock so pause, stop and seek can go ahead meanwhile; every
			// result is checked against the state again afterwards.
			boolean ok = mDecoder.decodeFrame();

			if (ok)
			{
				synchronized (mLock)
				{
					if (mState == STATE_STOP)
					{
						break;
					}

					AacFrame rawFrame = new AacFrame();
					rawFrame.frameData = mDecoder.frameData();
					rawFrame.frameTimeStamp = mDecoder.frameTimeStamp();

					if (mState == STATE_PAUSE)
					{
						mResumeFrame = rawFrame;
					} else
					{
						boolean handled = mListener.onWriteFrame(this, rawFrame);
						if (!handled)
						{
							mResumeFrame = rawFrame;
							mState = STATE_PAUSE;
						}
					}
				}
			} else
			{

				synchronized (mLock)
				{
					if (mState == STATE_STOP)
					{
						break;
					}

					// A failure during a pause comes from the cancelled read and is not reported.
					if (mState == STATE_PAUSE)
					{
						continue;
					}

					AacError error = mDataSource.getReadAtError();
					if (error != null && error.mErrorType == EnumError.READ_AT_CANCEL)
					{
						continue;
					}
					// An end with no read error is completion and an end with an error is
					// reported; any other failure loops back and decodes again.
					if (error == null && mDecoder.frameReachEnd())
					{
						mState = STATE_PAUSE;
						mListener.onDecodeComplete(this);
					} else if (mDecoder.frameReachEnd())
					{
						if (error == null)
						{
							error = new AacError(EnumError.DATA_BAD);
						}
						mState = STATE_PAUSE;
						mListener.onDecodeError(this, error);
					}
				}
			}
		}

	}
}
