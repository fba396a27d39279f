/*
 * Plays one video full screen, taking its address from an intent extra and reading it through a
 * LocalServer proxy that onCreate starts with a VideoChunkCache. onCreate first checks the network
 * type. Type -1 shows a toast and finishes, any type other than 3 asks for confirmation, and type
 * 3 plays at once through playFromIntent and startPlayback. The MediaView sits in a RelativeLayout
 * inside a black FrameLayout, and a full-screen controller popup and a small spinner popup are
 * shown and hidden over it through the shared Handler. Back opens an exit dialog that pauses
 * playback. Completion finishes with RESULT_CODE_CLOSED, while errors and exits just finish.
 */
package com.torbedor.ad.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.ad.view.MessageDialog;
import app.ad.view.ToastUtil;

import app.util.CacheDirs;
import app.util.DeviceUtils;

import com.torbedor.net.NetworkState;

import localserver.LocalServer;

import video.chunk.cache.VideoChunkCache;

import java.lang.reflect.Method;

/**
 * 广告播放视频类
 */
public class AdVideoActivity extends Activity
{
	/**
	 * Passed to setResult only when playback reaches its end, so the caller can tell a finished
	 * video from other exits.
	 */
	public static final int	RESULT_CODE_CLOSED = 131073;
	public static final String EXTRA_VIDEO_URL = "VideoUrl";
	public static final String EXTRA_VIDEO_AD = "VideoAD";

	/**
	 * How long the controller stays up after a tap, the Menu key or a resume before
	 * hideControllerTask dismisses it.
	 */
	private static final int AUTO_HIDE_DELAY_MS = 3 * 1000;

	/**
	 * These indices are both the button positions given to MessageDialog, through the two order
	 * arrays, and the values the click listeners switch on.
	 */
	private static final int EXIT_BUTTON_INDEX = 0;
	private static final int CONTINUE_BUTTON_INDEX = 1;

	private static final int CONFIRM_BUTTON_INDEX = 0;
	private static final int CANCEL_BUTTON_INDEX = 1;

	private static final int[] exitButtonOrder = new int[]
	{ EXIT_BUTTON_INDEX, CONTINUE_BUTTON_INDEX };
	private static final int[] confirmButtonOrder = new int[]
	{ CONFIRM_BUTTON_INDEX, CANCEL_BUTTON_INDEX };

	/**
	 * Simplified-Chinese defaults; loadLocalizedStrings swaps them for traditional-Chinese or
	 * English locales and keeps them for any other locale.
	 */
	private String[] exitButtonTexts =
	{ "退出", "继续" };
	private String exitMessage = "你确定要退出吗?";
	private String[] confirmButtonTexts =
	{ "确定", "取消" };
	private String mobileNetworkMessage = "当前正在使用移动网络，是否继续播放";
	private String networkErrorMessage = "当前网络不给力，请稍后重试";

	private MediaView mediaView; // 视频播放mediaView
	private PopupWindow controllerPopup;
	private VideoControler videoControler; // 控制条
	private RelativeLayout containerLayout;
	private FrameLayout rootFrame;
	private PopupWindow loadingPopup;
	private LoadingView loadingView;

	private String currentVideoUrl; // 播放URL信息
	/**
	 * Built in onCreate and handed to LocalServer; its NetworkState reports the current type from
	 * DeviceUtils.
	 */
	private VideoChunkCache networkMonitor;

	private boolean playbackAllowed;
	/**
	 * Set true by startPlayback; onCreate runs the network check and playback only while it is
	 * false.
	 */
	private boolean videoStarted;

	/**
	 * Keeps the highest buffering percentage reported so far; lower reports are ignored.
	 */
	private int bufferPercent;
	private Handler handler = new Handler();

	/**
	 * Posted with a delay to auto-hide the controller; any Throwable from dismiss is swallowed.
	 */
	private Runnable hideControllerTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if (controllerPopup != null && controllerPopup.isShowing())
				{
					controllerPopup.dismiss();
				}
			} catch (Throwable t)
			{
			}
		}
	};

	/**
	 * Refreshes the time display and reposts itself every 200 ms only while the popup is showing,
	 * so it stops after a dismissal and has to be posted again by showController.
	 */
	private Runnable updateProgressTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (videoControler != null && controllerPopup != null)
			{
				int durationTime = mediaView.getDuration();
				int curTime = mediaView.getCurrentPosition();
				int last = durationTime - curTime;
				// When the position has reached or passed the duration, the last shown time is
				// left in place.
				if (last > 0)
				{
					videoControler.setTime(curTime, durationTime);
				}
			}
			if (controllerPopup != null && controllerPopup.isShowing())
			{
				handler.postDelayed(this, 200);
			}
		}
	};

	private OnClickListener exitDialogListener = new OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
			// Continue resumes only a paused video, restores immersive mode and sets controller
			// status 2, the value this class uses for playing.
			case CONTINUE_BUTTON_INDEX:
				dialog.dismiss();
				if (mediaView != null && mediaView.isPaused())
				{
					mediaView.start();
					DeviceUtils.enableImmersiveMode(AdVideoActivity.this);
					if (videoControler != null)
					{
						videoControler.setVideoPauseStartStatus(2);
					}
				}
				break;

			case EXIT_BUTTON_INDEX:
				// Stops the video and closes the controller before finishing.
				pauseVideo();
				finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate so the toast and dialog texts used below are already
		// localized.
		loadLocalizedStrings();
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		CacheDirs.init(this);

		containerLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		containerLayout.setLayoutParams(lp);

		rootFrame = new FrameLayout(this);
		FrameLayout.LayoutParams mainViewLp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootFrame.setLayoutParams(mainViewLp);
		rootFrame.addView(containerLayout);
		rootFrame.setBackgroundColor(Color.BLACK);
		setContentView(rootFrame);

		// init Local Server
		if (networkMonitor == null)
		{
			// A fresh instance has a null networkMonitor, so each onCreate builds a new cache and
			// starts LocalServer with it before any proxy URL is formed.
			networkMonitor = new VideoChunkCache(new NetworkState()
			{
				@Override
				public int getNetworkType()
				{
					return DeviceUtils.getNetworkType(getApplicationContext());
				}
			});
			LocalServer.getInstance().start(networkMonitor, 0);
		}
		if (!videoStarted)
		{
			// A type of -1 is treated as no connection: the toast shows and the activity closes
			// without playing.
			if (DeviceUtils.getNetworkType(AdVideoActivity.this) == -1)
			{
				ToastUtil.showToast(networkErrorMessage, AdVideoActivity.this);
				finish();
			}
			else if (DeviceUtils.getNetworkType(AdVideoActivity.this) != 3)
			{
				// Any type other than 3 asks first; a tap outside does not dismiss it, while
				// Back-cancel or Cancel finishes and Confirm plays.
				MessageDialog mobileMsg = new MessageDialog(this);
				mobileMsg.setMessage(mobileNetworkMessage);
				mobileMsg.setButtons(confirmButtonOrder, confirmButtonTexts);
				mobileMsg.setCanceledOnTouchOutside(false);
				mobileMsg.setOnCancelListener(new OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				});
				mobileMsg.setButtonClickListener(new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						switch (which)
						{
						case CONFIRM_BUTTON_INDEX:
							playFromIntent();
							break;

						case CANCEL_BUTTON_INDEX:
							finish();
							break;
						}
					}
				});
				mobileMsg.show();
			}
			else
			{
				playFromIntent();
			}
		}
	}

	private void playFromIntent()
	{
		// Immersive mode and the spinner are deferred 100 ms; the spinner stays until buffering
		// ends or onPrepared hides it.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				DeviceUtils.enableImmersiveMode(AdVideoActivity.this);
				showLoading();
			}
		}, 100);

		Intent intent = getIntent();
		if (null != intent)
		{
			String sourceUrl = intent.getStringExtra(EXTRA_VIDEO_URL);
			intent.getStringExtra(EXTRA_VIDEO_AD);

			// If the extra is empty or missing nothing plays, yet the spinner posted above still
			// appears.
			if (!TextUtils.isEmpty(sourceUrl))
			{
				// The player gets the LocalServer address followed by "/app?path=" and the
				// URL-encoded source, so every read goes through the local proxy and its cache.
				String url = LocalServer.getInstance().getUrl() + "/app?path="
						+ DeviceUtils.urlEncode(sourceUrl);
				Uri uri = Uri.parse(url);
				startPlayback(uri);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back always goes to showExitDialog, Menu toggles the controller with auto-hide, Search
		// is swallowed, and other keys return false.
		boolean handled = false;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			showExitDialog();
			break;

		case KeyEvent.KEYCODE_MENU:
			handled = true;
			if (controllerPopup != null && controllerPopup.isShowing())
			{
				controllerPopup.dismiss();
			}
			else
			{
				showController(true);
			}
			break;

		case KeyEvent.KEYCODE_SEARCH:
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Every key-up is consumed, whatever the key.
		return true;
	}

	@Override
	protected void onResume()
	{
		// Reloaded here so that a locale change made while the activity was in the background
		// shows in later dialogs.
		loadLocalizedStrings();
		DeviceUtils.enableImmersiveMode(this);
		// A paused video gets the controller without a timeout, so the play control stays on
		// screen.
		if (mediaView != null && mediaView.isPaused())
		{
			showController(false);
		}
		super.onResume();
	}

	private void loadLocalizedStrings()
	{
		String language = DeviceUtils.getLocaleName(this);
		// An empty locale name keeps whatever strings are already set.
		if (TextUtils.isEmpty(language))
		{
			return;
		}

		// 简体
		if (language.contains("zh_cn"))
		{
			// Tests run in order with contains, so a name holding zh_cn matches here before the
			// traditional and English checks.
			networkErrorMessage = "当前网络不给力，请稍后重试";
			exitButtonTexts = new String[]
			{ "退出", "继续" };
			exitMessage = "你确定要退出吗?";
			confirmButtonTexts = new String[]
			{ "确定", "取消" };
			mobileNetworkMessage = "当前正在使用移动网络，是否继续播放";
		}
		else if (language.contains("zh_hk") || language.contains("zh_tw"))
		{
			networkErrorMessage = "當前網路不給力，請稍後重試";
			exitButtonTexts = new String[]
			{ "退出", "繼續" };
			exitMessage = "妳確定要退出嗎?";
			confirmButtonTexts = new String[]
			{ "確定", "取消" };
			mobileNetworkMessage = "當前正在使用移動網路，是否繼續播放";
		}
		// 英文
		else if (language.contains("en"))
		{
			networkErrorMessage = "Network can not connect, please try again later";
			exitButtonTexts = new String[]
			{ "Exit", "Continue" };
			exitMessage = "Are you sure you want to exit?";
			confirmButtonTexts = new String[]
			{ "Confirm", "Cancel" };
			mobileNetworkMessage = "Mobile network, whether to continue to play";
		}
	}

	@Override
	protected void onPause()
	{
		if (mediaView != null)
		{
			mediaView.pause();
			if (videoControler != null)
			{
				// Status 1 is the paused state used throughout this class.
				videoControler.setVideoPauseStartStatus(1);
			}
			if (controllerPopup != null && controllerPopup.isShowing())
			{
				controllerPopup.dismiss();
			}
			// The current position goes to setSeekWhenPrepared so it is on hand if the player is
			// prepared again after the pause.
			mediaView.setSeekWhenPrepared(mediaView.getCurrentPosition());
		}
		super.onPause();
	}

	/** 开始播放 **/
	private void startPlayback(Uri videoUri)
	{
		playbackAllowed = true;
		videoStarted = true;

		// The view is created lazily on the first call and reused afterwards.
		if (mediaView == null)
		{
			initMediaView();
		}
		mediaView.setVideoURI(videoUri);
		mediaView.start();
		mediaView.requestFocus();
		RelativeLayout.LayoutParams mediaViewLp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// -1 is RelativeLayout.TRUE, which turns the centering rule on.
		mediaViewLp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		containerLayout.addView(mediaView, mediaViewLp);
	}

	private void pauseVideo()
	{
		// Acts only while the video view is on screen; otherwise nothing is stopped or dismissed.
		if (null != mediaView && mediaView.isShown())
		{
			mediaView.stopVideo();
			if (controllerPopup != null && controllerPopup.isShowing())
			{
				controllerPopup.dismiss();
			}
		}
	}

	private void finishWithResult()
	{
		setResult(RESULT_CODE_CLOSED);
		finish();
	}

	private void showLoading()
	{
		try
		{
			// The spinner view and its 40 dp square popup are built once and reused; any Throwable
			// is ignored and no spinner is shown.
			if (loadingView == null)
			{
				loadingView = new LoadingView(this);
				// The loading animation is started on the loading view itself.
				loadingView.startAnimation(loadingView.getLoadingAnimation());
			}
			if (loadingPopup == null)
			{
				loadingPopup = new PopupWindow(loadingView,
						DeviceUtils.dipToPx(this, 40), DeviceUtils.dipToPx(this, 40));
			}
			loadingPopup.showAtLocation(containerLayout, Gravity.CENTER, 0, 0);
		}
		catch (Throwable t)
		{
		}

	}

	private void hideLoading()
	{
		try
		{
			if (loadingPopup != null && loadingPopup.isShowing())
			{
				loadingPopup.dismiss();
			}
		}
		catch (Throwable t)
		{
		}
	}

	private void showController(boolean hideOnTimeOut)
	{
		try
		{
			// Needs an existing media view. True schedules a fresh 3-second auto-hide; false
			// cancels any pending hide, so the controller stays until it is dismissed.
			if (mediaView != null)
			{
				initController();
				if (videoControler != null)
				{
					handler.post(updateProgressTask);
					controllerPopup.showAtLocation(containerLayout,
							Gravity.BOTTOM, 0, 0);
					if (hideOnTimeOut)
					{
						handler.removeCallbacks(hideControllerTask);
						handler.postDelayed(hideControllerTask,
								AUTO_HIDE_DELAY_MS);
					}
					else
					{
						handler.removeCallbacks(hideControllerTask);
					}
				}
			}

		}
		catch (Throwable t)
		{
		}
	}

	private void dismissController()
	{
		// Dropping the delayed hide before posting makes it run on the next loop instead of at the
		// old deadline.
		handler.removeCallbacks(hideControllerTask);
		handler.post(hideControllerTask);
	}

	@SuppressWarnings("deprecation")
	private void initController()
	{
		// Built at most once per activity, and only after the media view exists.
		if (videoControler == null && mediaView != null)
		{
			videoControler = new VideoControler(this);
			if (videoControler.getCloseButton() != null)
			{
				videoControler.getCloseButton().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						pauseVideo();
						finish();
					}
				});
			}
			videoControler.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (controllerPopup != null && controllerPopup.isShowing()) {
						controllerPopup.dismiss();
					}
				}
			});

			videoControler.setPauseStartCallBack(new VideoControler.PauseStartCallBack()
			{
				@Override
				public void onStatusChanged(int status)
				{
					// Status 1 pauses and leaves no hide pending, so the controller stays up; any
					// other status resumes and schedules the auto-hide.
					handler.removeCallbacks(hideControllerTask);
					if (status == 1)
					{
						mediaView.pause();
					}
					else
					{
						mediaView.start();
						DeviceUtils.enableImmersiveMode(AdVideoActivity.this);
						handler.postDelayed(hideControllerTask,
								AUTO_HIDE_DELAY_MS);
					}
				}
			});

			// The popup is sized to the full display via getRealSize, called through reflection;
			// if that throws, w stays 0 and the deprecated getWidth and getHeight are used.
			int w = 0, h = 0;
			try
			{
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Method mtd = Display.class.getMethod("getRealSize",
						android.graphics.Point.class);
				android.graphics.Point pt = new android.graphics.Point();
				mtd.setAccessible(true);
				mtd.invoke(display, pt);
				w = pt.x;
				h = pt.y;
			} catch (Exception e)
			{
			}
			if (w == 0)
			{
				w = getWindowManager().getDefaultDisplay().getWidth();
				h = getWindowManager().getDefaultDisplay().getHeight();
			}

			controllerPopup = new PopupWindow(videoControler, w, h);

		}
	}

	// 初始化MediaView
	private void initMediaView()
	{
		mediaView = new MediaView(this);
		// Placed on top with a translucent surface so the video draws above the window.
		mediaView.setZOrderOnTop(true);
		mediaView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		mediaView.setOnInfoListener(new MediaPlayer.OnInfoListener()
		{
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra)
			{
				// Spinner changes are posted to the Handler so they run on the main thread;
				// returning false reports the event as not handled.
				switch (what)
				{
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showLoading();
						}
					});
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							hideLoading();
						}
					});
					break;
				}

				return false;
			}
		});

		mediaView.setOnBufferingUpdateListener(new OnBufferingUpdateListener()
		{
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
				if (percent > bufferPercent)
				{
					bufferPercent = percent;
				}
			}
		});

		mediaView.setOnPreparedListener(new OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Hides the spinner and starts playback if it is not running once preparation
				// completes.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						hideLoading();
						if (mediaView != null && !mediaView.isPlaying())
						{
							mediaView.start();
						}
					}
				});
			}
		});

		mediaView.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// The one path that sets a result before closing.
				finishWithResult();
			}
		});

		mediaView.setOnErrorListener(new OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// Any player error stops playback and closes the activity without a result code.
				playbackAllowed = false;
				pauseVideo();
				finish();
				return false;
			}
		});

		// Tapping the video area toggles the controller; opening it this way schedules the
		// auto-hide.
		containerLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isControllerShowing())
				{
					dismissController();
				}
				else
				{
					showController(true);
				}

			}
		});
	}

	private boolean isControllerShowing()
	{
		return videoControler != null && controllerPopup != null
				&& controllerPopup.isShowing();
	}

	private void showExitDialog()
	{
		// With no video on screen, Back just finishes. Otherwise it pauses and asks, and
		// cancelling the dialog only restores immersive mode, leaving the video paused.
		if (null != mediaView && mediaView.isShown())
		{
			if (mediaView.isPlaying())
			{
				mediaView.pause();
			}
			MessageDialog msg = new MessageDialog(this);
			msg.setMessage(exitMessage);
			msg.setButtons(exitButtonOrder, exitButtonTexts);
			msg.setCanceledOnTouchOutside(false);
			msg.setOnCancelListener(new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					DeviceUtils.enableImmersiveMode(AdVideoActivity.this);
				}
			});
			msg.setButtonClickListener(exitDialogListener);
			msg.show();

			if (videoControler != null)
			{
				videoControler.setVideoPauseStartStatus(1);
			}
		}
		else
		{
			finish();
		}
	}
}
