/*
 * Lays out three white 18sp labels in a padded RelativeLayout: close at the top right, remaining
 * time at the top left, play/pause in the centre. A tap on the centre label flips the status and
 * then tells the callback. setVideoPauseStartStatus changes the status and label without calling
 * the callback, so the player can bring the bar in line without a loop back.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DeviceUtils;

import java.util.Locale;

/**
 * Control bar over the video ad: close button, play/pause button and the remaining time.
 */
public class VideoControler extends RelativeLayout
{
	/** 1 paused, 2 playing */
	public interface PauseStartCallBack
	{
		void onStatusChanged(int status);
	}

	private TextView closeButton;
	private TextView pauseStartButton;
	private TextView timeView;
	private PauseStartCallBack callBack;
	private int status = 2;

	public VideoControler(Context context)
	{
		super(context);
		int pad = DeviceUtils.dipToPx(context, 12);

		closeButton = newText(context, "\u00d7");
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		lp.addRule(ALIGN_PARENT_RIGHT);
		addView(closeButton, lp);

		timeView = newText(context, "");
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		lp.addRule(ALIGN_PARENT_LEFT);
		addView(timeView, lp);

		pauseStartButton = newText(context, "");
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(pauseStartButton, lp);
		pauseStartButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Any status other than 1 flips to 1, so a tap always leaves the status at 1 or 2.
				setVideoPauseStartStatus(status == 1 ? 2 : 1);
				if (callBack != null)
				{
					callBack.onStatusChanged(status);
				}
			}
		});
		setPadding(pad, pad, pad, pad);
		// Gives the centre label its first text, since it was created empty.
		setVideoPauseStartStatus(2);
	}

	private static TextView newText(Context context, String text)
	{
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setTextSize(18);
		view.setGravity(Gravity.CENTER);
		return view;
	}

	/**
	 * No click handler is set on this view here; its owner attaches the close action.
	 */
	public View getCloseButton()
	{
		return closeButton;
	}

	public void setPauseStartCallBack(PauseStartCallBack callBack)
	{
		this.callBack = callBack;
	}

	public void setVideoPauseStartStatus(int status)
	{
		this.status = status;
		// Any value other than 1 shows the pause bars.
		pauseStartButton.setText(status == 1 ? "\u25b6" : "\u275a\u275a");
	}

	/**
	 * Shows the time left, e.g. 0:25 for 5 s of 30 s played.
	 */
	public void setTime(int current, int duration)
	{
		// Times are in milliseconds and are truncated to whole seconds: duration 125900 with
		// current 500 leaves 125400 ms and prints 2:05, 999 ms left prints 0:00, and a current
		// past the duration is clamped to 0:00.
		int left = Math.max(duration - current, 0) / 1000;
		timeView.setText(String.format(Locale.US, "%d:%02d", left / 60, left % 60));
	}
}
