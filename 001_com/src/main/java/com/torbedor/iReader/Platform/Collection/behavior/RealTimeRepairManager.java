/*
 * Sets up a separate event queue for resending failed uploads, stored in a hidden directory under
 * the app's cache, and lets callers post text events onto it. The constructor picks the directory
 * and initConfig builds the config, then registers both the config and the queue with BEvent.
 * startUploadTimer starts BEvent's upload timer for this config. postEvent hands each queue
 * addition to BEvent.post rather than adding it on the calling thread.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventQueue;
import com.torbedor.iReader.Platform.Collection.behavior.repair.TextEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.UploadListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.Map;

import logupload.TopicNames;

public class RealTimeRepairManager {
	private static final String REPAIR_DIR_NAME = ".mob_analysis_rtime_repair";
	private EventConfig config;
	private EventQueue repairQueue;
	private String logPath;

	public RealTimeRepairManager() {
		try {
			// Prefers the external cache and falls back to the internal cache when it is null. If
			// even the fallback throws, the constructor returns before initConfig, leaving config
			// and repairQueue null.
			File cacheDir = BEvent.getAppContext().getExternalCacheDir();
			if (cacheDir == null) {
				cacheDir = BEvent.getAppContext().getCacheDir();
			}
			logPath = cacheDir + File.separator + REPAIR_DIR_NAME;
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				logPath = BEvent.getAppContext().getCacheDir() + File.separator + REPAIR_DIR_NAME;
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
		}
		FILE.createDir(logPath);

		initConfig();
	}

	private void initConfig() {
		// Zero cache size and zero delay, the resend topic and scene 5 configure this queue. The
		// listener only logs, returning false on failure and true on success.
		config = new EventConfig.Builder().setLogPath(logPath).setCacheSize(0).setDelayTime(0).setTopic(TopicNames.FAILED_RESEND_TOPIC).setScene(5).setUploadListener(new UploadListener() {
			@Override
			public boolean handleUploadFailure() {
				LOG.d("realtime2 initParams UploadListener onFail");
				return false;
			}

			@Override
			public boolean onUploadSuccess() {
				LOG.d("realtime2 initParams UploadListener onSuccess");
				return true;
			}
		}).build();

		repairQueue = new EventQueue(config);

		LOG.d("realtime2 RealTimeRepairManager mEventQueue: " + repairQueue + " mConfig: " + config + " mLogPath: " + logPath);

		BEvent.addEventQueue(config, repairQueue);
		BEvent.addConfigs(config);
	}

	public void startUploadTimer() {
		BEvent.trigUploadTimer(0, 1, config);
	}

	public void postEvent(final String topic, final Map<String, String> segmentation) {
		BEvent.post(new Runnable() {
			@Override
			public void run() {
				// Scene 5 matches the scene set in the config. The event is built inside the
				// posted Runnable, so topic and segmentation are read only when it runs.
				TextEvent event = new TextEvent("", 5, topic, segmentation);
				repairQueue.add(event);
			}
		});

	}

	public void postEvent(final String topic, final String data) {
		BEvent.post(new Runnable() {
			@Override
			public void run() {
				TextEvent event = new TextEvent("", 5, topic, data);
				repairQueue.add(event);
			}
		});
	}
}
