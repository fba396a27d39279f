/*
 * Runs a looper on its own thread. start() launches the thread, builds a Handler on its looper and
 * posts onStarted to it. After that, each message sent through getHandler reaches onMessage on
 * this thread.
 */
package com.torbedor.nocket.core;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import util.Logger;

/**
 * HandlerThread that registers itself with NocketConfig on construction and delivers its looper's
 * messages to onMessage.
 */
public abstract class LooperThread extends HandlerThread
{
	private static final String TAG = LooperThread.class.getSimpleName();

	protected Handler handler = null;

	public LooperThread(String name)
	{
		super(name);
		// Registration happens as soon as the object is built, before the thread is started.
		NocketConfig.getInstance().registerThread(LooperThread.this);
	}

	protected void onMessage(Message msg)
	{
	}

	@Override
	public final void run()
	{
		try
		{
			// Any throwable escaping the looper is logged, so the thread ends without the
			// exception propagating.
			super.run();
		}
		catch (Throwable e)
		{
			Logger.log(e);
		}
	}

	@Override
	public final synchronized void start()
	{
		try
		{
			super.start();

		}
		catch (Throwable e)
		{
			Logger.log(e);
		}

		// getLooper waits for the new thread to prepare its looper, which is why the handler is
		// built only after super.start.
		initHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				// onStarted runs on the looper thread, not on the caller of start.
				onStarted();
			}
		});
	}

	private void initHandler()
	{
		if (handler == null)
		{
			handler = new Handler(getLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					onMessage(msg);
				}
			};
		}
	}

	public Handler getHandler()
	{
		return handler;
	}

	protected abstract void onStarted();

	public synchronized void shutdown()
	{
		quitLooper();
	}

	private void quitLooper()
	{
		// quitSafely exists from API 18 on and lets messages already due run first; quit drops
		// every pending message.
		if (Build.VERSION.SDK_INT >= 18)
		{
			try
			{
				quitSafely();
			}
			catch (Throwable e)
			{
				Logger.log("quitSafely：", e);
			}
		}
		else
		{
			quit();
		}
	}
}
