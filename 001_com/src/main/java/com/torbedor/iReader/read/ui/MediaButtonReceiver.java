/*
 * Translates headset and media-button presses, and the system's audio-becoming-noisy broadcast,
 * into the app's own mediabutton broadcasts, sent through the application context.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.torbedor.iReader.app.APP;

public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) { // 媒体按键点击
			KeyEvent event = (KeyEvent) intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}
			int action1 = event.getAction();

			// Only a key release triggers a broadcast, so each press sends one intent; other key
			// codes are ignored.
			if (action1 == KeyEvent.ACTION_UP) {
				int keycode = event.getKeyCode();
				Intent intent1;
				switch (keycode) {
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					// 下一首
					intent1 = new Intent("com.torbedor.iReader.mediabutton.nextmedia");
					APP.getAppContext().sendBroadcast(intent1);
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					// 上一首
					intent1 = new Intent("com.torbedor.iReader.mediabutton.prevmedia");
					APP.getAppContext().sendBroadcast(intent1);
					break;
				// Headset hook, play, pause and play/pause all send the same playmedia broadcast.
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					intent1 = new Intent("com.torbedor.iReader.mediabutton.playmedia");
					APP.getAppContext().sendBroadcast(intent1);
					break;
				}
			}
        } else if ("android.media.AUDIO_BECOMING_NOISY".equals(action)) {// 耳机断开
        	// The system sends this when audio output is about to leave the headphones, such as
        	// when they are unplugged.
        	Intent intent1 = new Intent("com.torbedor.iReader.mediabutton.unpluged");
			APP.getAppContext().sendBroadcast(intent1);
		}
	}
}
