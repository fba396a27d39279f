/*
 * Prepares a decoder on a background thread and reports the result once to a listener, which must
 * be set before start. cancel and the reporting blocks synchronize on the thread object, so once
 * cancel returns no callback follows. cancel also cuts the data source read short so that prepare
 * can return.
 */
package com.torbedor.aac.player;

import com.torbedor.aac.datasource.AacDrmDataSource;
import com.torbedor.aac.datasource.AacNetDataSource;
import com.torbedor.aac.datasource.IAacDecodeDataSource;

public class AacPrepareThread extends Thread
{
	private AacDecoder mDecoder;
	private IAacDecodeDataSource mDataSource;
	private boolean mCancel;
	private String mUrl;

	public static interface IPrepareListener
	{
		public void onPrepareComplete(AacPrepareThread thread);

		public void onPrepareError(AacPrepareThread thread, AacError error);
	}

	private IPrepareListener mListener;

	public AacPrepareThread(AacDecoder decoder, IAacDecodeDataSource dataSource, String url)
	{
		mDataSource = dataSource;
		mDecoder = decoder;
		mUrl = url;
		setName("AacPrepareThread");
	}

	public void setPrepareLisetener(IPrepareListener listener)
	{
		mListener = listener;
	}

	public synchronized void cancel()
	{
		if (mDataSource != null)
		{
			mDataSource.cancelRead();
		}
		mCancel = true;
	}

	@Override
	public void run()
	{
		mDecoder.setDataSource(mDataSource);

		if (mDecoder.prepareDataSource())
		{
			synchronized (this)
			{
				if (!mCancel)
				{
					// The data source is told of success before the listener hears of it.
					mDataSource.notifyPrepareOK();
					mListener.onPrepareComplete(this);
				}
			}
		} else
		{
			synchronized (this)
			{
				if (!mCancel)
				{
					AacError error;
					if (mDataSource == null)
					{
						error = new AacError(EnumError.WAIT_NET_DATA);
					} else
					{
						error = mDataSource.getReadAtError();
						if (error == null)
						{
							// With no read error, a network source, whether direct or behind a DRM
							// source, yields WAIT_NET_DATA; any other source yields DATA_BAD.
							if ((mDataSource instanceof AacDrmDataSource
									&& ((AacDrmDataSource) mDataSource).getSrcDataSource() instanceof AacNetDataSource)
									|| mDataSource instanceof AacNetDataSource)
							{
								error = new AacError(EnumError.WAIT_NET_DATA);
							} else
							{
								error = new AacError(EnumError.DATA_BAD);
							}
						}
					}
					if (error != null)
					{
						error.mUrl = mUrl;
					}
					mListener.onPrepareError(this, error);
				}
			}
		}
	}
}
