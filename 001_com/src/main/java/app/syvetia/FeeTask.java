/*
 * Runs one order request by GET and reports the outcome once. The response text is sent as
 * finished data; any other end sends a progress notification instead. Other ends are no network,
 * event 0, cancel, pause, or a redirect whose location contains "hybrid", which goes to the URL
 * scheme handler. The finished flag, reset on each start(), lets only the first of
 * notifyTaskProgress and notifyTaskFinished reach observers in each run.
 */
package app.syvetia;

import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.Entrance.UrlSchemeHandler;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.HashMap;

class FeeTask extends ReadOrderTask
{
	private boolean finished;
	private String orderUrl;
	protected String resultData;
	private HttpChannel httpChannel;
	
	public FeeTask(String orderUrl)
	{
		if (StringUtil.isEmpty(orderUrl))
		{
			throw new RuntimeException("orderUrl can not be null");
		}
		this.orderUrl = URL.appendURLParam(orderUrl);
	}

	@Override
	public String getTaskKey()
	{
		return "FeeTask_" + orderUrl;
	}

	@Override
	protected int getBookId()
	{
		// Parses the digits between "bid=" and the next '&'. For "...?bid=123&x=1" it returns 123.
		// It returns 0 when bid is the last parameter (no '&' follows), when "bid=" is at index 0,
		// or when the value is not a number.
		int result = 0;
		String key = "bid=";
		int i = orderUrl.indexOf(key);
		if (i > 0)
		{
			i += key.length();
			int j = orderUrl.indexOf("&", i);
			if (j > i)
			{
				try
				{
					result = Integer.parseInt(orderUrl.substring(i, j));
				}
				catch (Exception e)
				{
				}
			}
		}
		return result;
	}

	@Override
	public void start()
	{
		// Reset before super.start so a restarted task can report again.
		finished = false;
		super.start();
		//取消之前的任务
		if (httpChannel != null)
		{
			httpChannel.cancel();
		}
		//断网状态下，直接回调网络异常
		if (Device.getNetType() == -1)
		{
			notifyTaskProgress();
		}
		else
		{
			httpChannel = new HttpChannel();
			httpChannel.setEventListener(new HttpEventListener()
			{
				@Override
				public void onHttpEvent(HttpClientBase mHttpChannel, int mEventCode, Object mData)
				{
					switch (mEventCode)
					{
						case 0:
							notifyTaskProgress();
							break;
						case 5:
							// Stored before notifyTaskFinished, which passes resultData to
							// observers.
							resultData = (String) mData;
							notifyTaskFinished();
							break;
						case 10:
						{
							try
							{
								if(httpChannel != null && httpChannel.isRedirect()){
									// The headers arrive as a HashMap and are read by the
									// lowercase key "location".
									HashMap<String, String> headers = (HashMap<String, String>) mData;
									String location = headers.get("location");
									if (!StringUtil.isEmpty(location) && location.toLowerCase().contains("hybrid"))
									{
										Intent intent = new Intent();
										Uri uri = Uri.parse(location);
										intent.setData(uri);
										UrlSchemeHandler.handleSchemeIntent(null, intent, LauncherByType.ORDER);
										APP.hideProgressDialog();
										// Reports progress and then calls finish(); the finished
										// flag swallows the second progress notification that
										// finish() sends.
										notifyTaskProgress();
										finish();
									}
								}
							}
							catch (Exception e)
							{
								// A failure while handling the redirect still ends the run with
								// progress, and the exception goes to CrashHandler.
								notifyTaskProgress();
								if (e != null)
								{
									CrashHandler.throwCustomCrash(e);
									e.printStackTrace();
								}
							}
						}
							break;
						default:
							break;
					}
				}
			});
			httpChannel.get2(orderUrl);
		}

	}

	@Override
	public void finish()
	{
		super.finish();
		if (httpChannel != null)
		{
			httpChannel.cancel();
			notifyTaskProgress();
			httpChannel = null;
		}
	}

	@Override
	public void pause()
	{
		super.pause();
		if (httpChannel != null)
		{
			// Pausing cancels and drops the channel, so a later start() sends a new request.
			httpChannel.cancel();
			notifyTaskProgress();
			httpChannel = null;
		}
	}

	@Override
	protected void notifyTaskProgress()
	{
		if (!finished)
		{
			finished = true;
			super.notifyTaskProgress();
		}
	}

	/**
	 * Bypasses the base implementation to send true together with resultData, guarded by the same
	 * finished flag.
	 */
	@Override
	public void notifyTaskFinished()
	{
		if (!finished)
		{
			finished = true;
			super.setChanged();
			super.notifyObservers(true, resultData);
		}
	}
}
