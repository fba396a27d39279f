/*
 * Draws a row of three dot images and, once started, moves the selected dot one place to the right
 * every 200 ms in a loop driven by delayed Handler messages. The running flag gates the loop:
 * start clears it and posts the first step, and stop sets it so the next message ends the chain.
 */
package cm.pass.sdk.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cm.pass.sdk.utils.ResourceHelper;

public class WaitingBar extends LinearLayout {

	private Context context;
	/**
	 * True means idle; the handler only advances the dots while this is false.
	 */
	private boolean running = true;
	private static final int indicatorCount = 3;
	private ImageView currentIndicator;
	private Handler animationHandler = new IndicatorHandler();

	public WaitingBar(Context context) {
		super(context);
		this.context = context;
		initIndicators();
	}

	public WaitingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initIndicators();
	}

	private void initIndicators() {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				ResourceHelper.getDrawableId(context, "umc_waitingbar_indicator"));
		// Each dot takes the unselected bitmap's pixel size with 10 px margins on both sides, and
		// all three share this one LayoutParams.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				bitmap.getWidth(), bitmap.getHeight());
		params.leftMargin = 10;
		params.rightMargin = 10;

		for (int i = 0; i < indicatorCount; i++) {
			ImageView iv = new ImageView(context);
			iv.setLayoutParams(params);
			if (i == 0) { // 默认将第一个圆圈设置为选中状态
				iv.setBackgroundResource(ResourceHelper.getDrawableId(context,
						"umc_waitingbar_indicator_sel"));
			} else {
				iv.setBackgroundResource(ResourceHelper.getDrawableId(context,
						"umc_waitingbar_indicator"));
			}

			addView(iv);
		}
		currentIndicator = (ImageView) getChildAt(0);
	}

	class IndicatorHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!running) {
				// msg.what is the index of the dot to select. Sending index+1 and wrapping at
				// indicatorCount gives 0, 1, 2, 0 and so on, so one full sweep takes 600 ms.
				int newIndicatorId = msg.what;
				if (currentIndicator != null) {
					currentIndicator.setBackgroundResource(ResourceHelper
							.getDrawableId(context, "umc_waitingbar_indicator"));
				}
				ImageView indicator = (ImageView) getChildAt(newIndicatorId);
				indicator.setBackgroundResource(ResourceHelper.getDrawableId(context,
						"umc_waitingbar_indicator_sel"));
				currentIndicator = indicator;

				int i = newIndicatorId + 1;
				sendEmptyMessageDelayed(i == indicatorCount ? 0 : i, 200);
			}
		}
	}

	public void start() {
		// Clearing the flag before sending message 0 lets that first message pass the handler's
		// check and start the chain.
		running = false;
		animationHandler.sendEmptyMessage(0);
	}

	public void stop() {
		running = true;
	}

}
