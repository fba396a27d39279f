/*
 * Pauses, resumes or stops an IFocusPlayer in reaction to three outside events. Audio focus
 * changes arrive through focusChangeListener, which is active only between requestFocus and
 * releaseFocus. Headset unplug broadcasts arrive through headsetReceiver, registered from the
 * constructor. Phone state changes arrive through a PhoneCallListener, also registered in the
 * constructor. The focus and call handlers each keep their own flag, so they resume only playback
 * that they themselves paused.
 */
package com.torbedor.iReader.voice.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torbedor.iReader.app.IreaderApplication;

/** 
 * 监听声音焦点变化、耳机拔出及来电，据此暂停、停止或恢复播放器
 */
public class AudioFocusManager {

    private IFocusPlayer player;
    private AudioManager audioManager;
    
    public AudioFocusManager(IFocusPlayer player) {
        this.player = player;
        
        // Everything is looked up through the application context. No Activity is held, so these
        // registrations are not tied to any screen's lifecycle.
        Context context = IreaderApplication.getInstance();
        //  创建AudioManager对象  
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        //电话监听
        TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        // A new listener is registered for each AudioFocusManager, so creating several of them
        // stacks several call listeners.
        tpm.listen(new PhoneCallListener(), PhoneStateListener.LISTEN_CALL_STATE);  
        
        //注册耳机监听
        registerBroadcast();
    }
    
    /**
     * Unregisters only the headset receiver. The receiver must already be registered by the
     * constructor, or the unregister call fails.
     */
    public void onDestroy(){
        IreaderApplication.getInstance().unregisterReceiver(headsetReceiver);
    }
    
    /**
     * 声音焦点变化监听
     */
    AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        
        // Set only when focus loss paused the player. A later gain then resumes playback only if
        // this flag is set, and never restarts a player the user paused.
        private boolean pausedByFocus;//是否因丢失焦点而暂停
        
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS://永久丢失焦点  打电话/其它播放器播放
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT://短暂丢失焦点  短信、闹钟、播放视频
                // Both permanent and transient loss pause the player rather than stop it, so it
                // can be resumed on AUDIOFOCUS_GAIN.
                if (player.isPlaying()) {
                    player.pause();
                    pausedByFocus = true;
                }
                break;
            // Ducking cases leave the player running at its current volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK://短暂丢失焦点，可混音
                break;
            case AudioManager.AUDIOFOCUS_GAIN://获得焦点
                // The flag is cleared only when start is actually called. A gain while the player
                // is already playing leaves the flag set.
                if (!player.isPlaying() && pausedByFocus) {
                    player.start();
                    pausedByFocus = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT://短暂获得焦点
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK://短暂获得焦点，可混音
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE://短暂获得焦点，独占
                break;
            // AUDIOFOCUS_REQUEST_FAILED is handled here as if it were a focus change: a playing
            // player is stopped, not paused, so it is never resumed from here.
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED://无焦点，停止播放
                if (player.isPlaying()) {
                    player.stop();
                }
                break;
            default:
                break;
            }
        }
    };
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        //耳机断开时暂停播放
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any broadcast that is not a headset plug event.
            if(!"android.intent.action.HEADSET_PLUG".equals(intent.getAction()))return;
            // A missing "state" extra defaults to 0 and is treated as an unplug.
            int headsetState = intent.getIntExtra("state", 0); //状态  1为有线耳机连接，0为断开
            switch (headsetState) {
                case 0://耳机断开
                    // Unplugging pauses playback without a flag, so plugging back in never resumes
                    // it.
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    break;
                case 1:
                    break;
            }
        }
    };    
    /**
     * Called once by the constructor. A second call would register the same receiver again.
     */
    public void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        IreaderApplication.getInstance().registerReceiver(headsetReceiver, intentFilter);
    }
    /**
     * Asks for permanent music-stream focus. The result code is not checked, so playback code
     * calling this does not learn whether focus was granted.
     */
    public void requestFocus() {
        //requestAudioFocus方法参数分析：
        //1.AudioManager.OnAudioFocusChangeListener: 音频获得焦点或失去焦点的时候自动触发  
        //2.streamType: 通常传的是STREAM_MUSIC 表示是播放音乐  
        //3.durationHint:AUDIOFOCUS_GAIN表示焦点永久性的请求当前音频（音乐暂停、视频暂停、、etc）  
        audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
    public void releaseFocus() {
        audioManager.abandonAudioFocus(focusChangeListener);
    }
    
    /**
     * 监听电话：响铃时暂停，挂断后恢复因来电而暂停的播放
     */
    private class PhoneCallListener extends PhoneStateListener{

        /**
         * Tracks whether ringing paused the player, so that hanging up resumes only that playback.
         */
        private boolean pausedByCall;
        
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING: //响铃                   
                if (player.isPlaying()) {
                    player.pause();
                    pausedByCall = true;
                }
                break;
            
            case TelephonyManager.CALL_STATE_IDLE: //挂断
                // The flag stays set if the player is already playing when the call ends.
                if (pausedByCall) {
                    if (!player.isPlaying()) {
                        player.start();
                        pausedByCall = false;
                    }
                }
                break;
            }
        }
        
    }
    
}
