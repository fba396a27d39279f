/*
 * Drives the playback notification through PluginRely service calls and listens for the
 * notification's play and exit broadcasts. showNotification records the album and request type and
 * clears dismissed; updateNotification sends only a status and is dropped once release has set
 * dismissed; release clears the notification and sets both ids to -1 so isCurrentBook fails. On a
 * play tap the receiver reads the current chapter and player state from VoicePlayManager and, by
 * state, resumes through VoiceService, opens the player screen, or calls playNext or playPrevious,
 * logging a click event each time it resumes or skips.
 */
package com.torbedor.iReader.voice.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.trends.AudioPlayEntryUtils;

public class NotificationController {
    @SuppressLint("StaticFieldLeak")
    private static NotificationController instance = new NotificationController();
    private Context context;
    private BroadcastReceiver receiver;
    private int albumId;
    private int reqType;
    /**
     * Written by release and showNotification, read by updateNotification, possibly on different
     * threads.
     */
    private volatile boolean dismissed;

    public static NotificationController getInstance() {
        return instance;
    }

    private NotificationController() {
        // 注册播放和退出广播
        context = APP.getAppContext();
        receiver = new NotificationReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Both actions are the package name with a suffix appended; onReceive compares against the
        // same concatenated strings.
        intentFilter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.play");
        intentFilter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.exit");
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * After release both fields are -1, so any real book id gives false.
     */
    public boolean isCurrentBook(int albumId, int reqType) {
        return this.albumId == albumId && this.reqType == reqType;
    }

    public void showNotification(int albumId, String coverUrl, String bookName, String message, int state, int reqType) {
        this.albumId = albumId;
        this.reqType = reqType;
        this.dismissed = false;

        Bundle bundle = new Bundle();
        bundle.putInt("albumId", albumId);
        bundle.putInt("reqType", reqType);
        bundle.putInt("plugin_version", 0);
        bundle.putString("title", bookName);
        bundle.putString("message", message);
        bundle.putString("coverpath", PATH.getCover(coverUrl));
        bundle.putString("coverurl", coverUrl);
        bundle.putInt("status", state);
        // Service type 2 with the show action; the bundle carries the cover's local path from
        // PATH.getCover as well as its URL.
        PluginRely.startService(2, context, bundle, "com.torbedor.ireader.voice.shownotification");
    }

    public void updateNotification(int state) {
        // The entry refresh runs even after release; only the notification update is skipped.
        AudioPlayEntryUtils.refresh();

        if (dismissed) return;
        Bundle bundle = new Bundle();
        bundle.putInt("status", state);
        PluginRely.startService(2, context, bundle, "com.torbedor.ireader.voice.updatenotification");
    }

    public void release() {
        dismissed = true;
        try {
            // Any exception is swallowed, and the ids below are reset either way.
            VoicePlayManager.getInstance().playPrevious();
            PluginRely.startService(2, context, null, "com.torbedor.ireader.voice.clearnotification");
        } catch (Exception e) {
        }
        this.albumId = -1;
        this.reqType = -1;
    }

    private class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerControl playerControl = VoicePlayManager.getInstance();
            final ChapterBean tasker = playerControl.getCurrentChapter();
            // With no current chapter the tap is ignored.
            if (tasker == null) return;
            int state = playerControl.getPlayerState();

            String action = intent.getAction();
            if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.play").equals(action)) {//点击了notification的播放按钮
                // Idle or paused: a new ChapterBean with the same book, chapter and type and
                // percent -1.0f is sent to VoiceService with the play action, and the click is
                // logged as play.
                if (state == 0 || state == 4) {
                    ChapterBean bean = new ChapterBean();
                    bean.mBookId = tasker.mBookId;
                    bean.mChapterId = tasker.mChapterId;
                    bean.mType = tasker.mType;
                    bean.percent = -1.0f;

                    Intent i = new Intent(context, VoiceService.class);
                    i.putExtra("task", bean);
                    i.setAction("com.torbedor.ireader.voice.play");
                    context.startService(i);

                    reportPlayClick(tasker.mType, String.valueOf(tasker.mBookId), 1, tasker.mChapterId, tasker.mChapterName);
                } else if (state == 5) {
                    openPlayerActivity(tasker);
                } else if (state == 3) {
                    playerControl.playNext();
                    reportPlayClick(tasker.mType, String.valueOf(tasker.mBookId), 0, tasker.mChapterId, tasker.mChapterName);
                } else if (state == 5 || state == 1) {
                    playerControl.playPrevious();
                    reportPlayClick(tasker.mType, String.valueOf(tasker.mBookId), 0, tasker.mChapterId, tasker.mChapterName);
                }

            } else if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.exit").equals(action)) {//点击了notification的关闭按钮
                release();
            }
        }

        /**
         * Does nothing without a current activity. The slide-in animation follows the controller's
         * stored reqType: 0 gives push_left_in, anything else push_bottom_in.
         */
        private void openPlayerActivity(ChapterBean tasker) {
            if (APP.getCurrActivity() == null) return;
            APP.getAppContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)); //收起下拉列表
            Intent intent = new Intent(context, ClubPlayerActivity.class);
            intent.putExtra("albumId", tasker.mBookId);
            intent.putExtra("reqType", tasker.mType);
            intent.putExtra("plugin_version", 0);
            APP.getCurrActivity().startActivity(intent);
            Util.overridePendingTransition(APP.getCurrActivity(),
                    reqType == 0 ? R.anim.push_left_in : R.anim.push_bottom_in, R.anim.anim_none);
        }
    }

    private void reportPlayClick(int reqType, String bookId, int isPlay, int chapterId, String chapterName) {
        // The id comes from String.valueOf(int) at both call sites, so parsing it back cannot fail
        // here.
        int bid = Integer.parseInt(bookId);
        DownloadStatus status = PluginRely.getDownloadStatus(bid, chapterId, reqType);
        String type = isPlay == 0 ? "stop" : "play";
        ArrayMap<String, String> stat = new ArrayMap<>();
        // reqType 27 is logged as knowledge_pay, any other as treader; play_mode is local only
        // when the chapter's download status is FINISH.
        stat.put("biz_type", reqType == 27 ? "knowledge_pay" : "treader");
        stat.put("page_type", "notice_bar");
        stat.put("album_id", bookId);
        stat.put("cli_res_type", "play");
        stat.put("cli_res_id", String.valueOf(chapterId));
        stat.put("cli_res_name", chapterName);
        stat.put("type", type);
        stat.put("play_mode", status == DownloadStatus.FINISH ? "local" : "online");
        PluginRely.clickEvent(stat, true, null);
    }
}
