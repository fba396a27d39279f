package com.torbedor.iReader.Plug.Tts;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.Plug.IPlug;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the voice plugin's player (the main class of plugin_tts, whose code is not
 * available): it reads the pushed sentences one by one through Android's TextToSpeech, the
 * device's own engine, and reports to the app as the plugin does. Local voices are the engine's;
 * there is no online synthesis.
 */
public class SystemTtsPlay implements ITtsPlay, IPlug {
	private Context context;
	private TextToSpeech tts;
	private ITtsPlayListener listener;
	private ITtsPlayProgressListener progressListener;
	private TTSStatus status = TTSStatus.Uninit;
	private final LinkedList<TTSContent> queue = new LinkedList<TTSContent>();
	private final LinkedList<TTSContent> spoken = new LinkedList<TTSContent>();
	private float volume = 1f;
	private int utterance;

	public int getVer() {
		return 1;
	}

	public boolean setPlatform(IPlatform platform) {
		context = platform.getAPPContext();
		return context != null;
	}

	public String getPlugInfo() {
		return "system TextToSpeech";
	}

	public void init(ITtsPlayListener l) {
		listener = l;
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			public void onInit(int result) {
				if (result != TextToSpeech.SUCCESS) {
					listener.onInitComplete(false, 0, null, null, null, null);
					return;
				}
				tts.setOnUtteranceProgressListener(new Progress());
				List<String> ids = new ArrayList<String>();
				Set<Voice> voices = tts.getVoices();
				if (voices != null) {
					for (Voice voice : voices) {
						ids.add(voice.getName());
					}
				}
				String[] local = ids.toArray(new String[ids.size()]);
				int flag = ITtsPlayListener.FLAG_SUPPORT_VOLUME | ITtsPlayListener.FLAG_SUPPORT_SPEED
						| (local.length > 0 ? ITtsPlayListener.FLAG_SUPPORT_VOICE : 0);
				status = TTSStatus.Inited;
				listener.onInitComplete(true, flag, local, local, new String[0], new String[0]);
			}
		});
	}

	/** 50 is the engine's normal rate. */
	public void setSpeed(int n) {
		tts.setSpeechRate(Math.max(n, 5) / 50f);
	}

	public void setVolume(int n) {
		volume = n / 100f;
	}

	public void setVoice(String voice) {
		Set<Voice> voices = tts.getVoices();
		for (Voice v : voices == null ? new ArrayList<Voice>() : voices) {
			if (v.getName().equals(voice)) {
				tts.setVoice(v);
			}
		}
	}

	/** No online synthesis (not reported in the init flags, so not called). */
	public void setTTSMode(boolean isOnline) {
	}

	public void setPlayProgressListener(ITtsPlayProgressListener l) {
		progressListener = l;
	}

	public int getSupplier() {
		return 0;
	}

	public TTSStatus getStatus() {
		return status;
	}

	public synchronized void play() {
		if (status != TTSStatus.Play) {
			setStatus(TTSStatus.Play);
			speak();
		}
	}

	public synchronized void stop() {
		queue.clear();
		tts.stop();
		tts.shutdown();
		setStatus(TTSStatus.Stop);
	}

	public synchronized void pause() {
		if (status == TTSStatus.Play) {
			utterance++;
			tts.stop();
			setStatus(TTSStatus.Pause);
		}
	}

	/** The paused sentence is read again from its start. */
	public synchronized void resume() {
		if (status == TTSStatus.Pause) {
			setStatus(TTSStatus.Play);
			speak();
		}
	}

	public synchronized void preSentence() {
		if (!spoken.isEmpty()) {
			queue.addFirst(spoken.removeLast());
			restart();
		}
	}

	public synchronized void nextSentence() {
		if (!queue.isEmpty()) {
			spoken.add(queue.removeFirst());
			restart();
		}
	}

	/** Not called by the app. */
	public void notifyPlay() {
	}

	/** Drops the queued sentences; isPlaying drops the one being read too. */
	public synchronized void cancel(boolean isPlaying) {
		TTSContent current = queue.peekFirst();
		queue.clear();
		if (isPlaying) {
			utterance++;
			tts.stop();
		} else if (current != null) {
			queue.add(current);
		}
	}

	public synchronized void pushContent(List<TTSContent> list) {
		boolean idle = queue.isEmpty();
		queue.addAll(list);
		if (idle && status == TTSStatus.Play) {
			speak();
		}
	}

	public synchronized void clear() {
		queue.clear();
		spoken.clear();
	}

	private void restart() {
		utterance++;
		tts.stop();
		if (status == TTSStatus.Play) {
			speak();
		}
	}

	/**
	 * The app hears of a change before getStatus answers the new status: on hearing of Play it
	 * shows its TTS window, which pauses a player that is already playing.
	 */
	private void setStatus(TTSStatus s) {
		listener.onStatusChange(s);
		status = s;
	}

	/** Reads the first queued sentence, or asks for more after the last one read. */
	private void speak() {
		TTSContent content = queue.peekFirst();
		if (content == null) {
			TTSContent last = spoken.peekLast();
			listener.onNeedMoreContent(last == null ? LoadDirction.next_here : LoadDirction.next, last);
			return;
		}
		listener.onContentChange(content);
		Bundle params = new Bundle();
		params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
		tts.speak(content.mContent, TextToSpeech.QUEUE_FLUSH, params, String.valueOf(++utterance));
	}

	private class Progress extends UtteranceProgressListener {
		private TTSContent current(String id) {
			synchronized (SystemTtsPlay.this) {
				return String.valueOf(utterance).equals(id) ? queue.peekFirst() : null;
			}
		}

		public void onStart(String id) {
			TTSContent content = current(id);
			if (content != null && progressListener != null) {
				progressListener.onSpeakProgress(content, 0f);
			}
		}

		public void onRangeStart(String id, int start, int end, int frame) {
			TTSContent content = current(id);
			if (content != null && progressListener != null && content.mContent.length() > 0) {
				progressListener.onSpeakProgress(content, (float) end / content.mContent.length());
			}
		}

		public void onDone(String id) {
			synchronized (SystemTtsPlay.this) {
				TTSContent content = current(id);
				if (content == null || status != TTSStatus.Play) {
					return;
				}
				if (progressListener != null) {
					progressListener.onSpeakProgress(content, 1f);
				}
				spoken.add(queue.removeFirst());
				listener.onContentComplete(content);
				speak();
			}
		}

		/** A sentence the engine could not say is passed over. */
		public void onError(String id) {
			onDone(id);
		}
	}
}
