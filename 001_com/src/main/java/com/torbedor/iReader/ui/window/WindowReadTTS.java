/*
 * Builds the text-to-speech settings panel: a speed seek bar, a sleep-timer readout and two voice
 * lists, local and online, with one row per id and name pair. init must run before build, because
 * build reads the speed, timeout, voice arrays and supplier. showRelationTing and hideRelationTing
 * only take effect on the next build. Taps go to a ReadTTSListener: voice rows pass through
 * onCheck and then onResult, the seek bar goes to onSelect, and the exit, timer and ting views go
 * to onBack, onDismiss and onCancel. mode, lastMode and selectedPosition are shared highlight
 * state, so a new selection recolours only the old row and the new one.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.ui.extension.view.listener.ReadTTSListener;

/**
 * MenuTTS Dialog
 *
 */
public class WindowReadTTS extends WindowBase {
    private RelativeLayout tingLayout;
    private LinearLayout localVoicesLayout;
    private LinearLayout onlineVoicesLayout;
    /**
     * 上次选中item index
     */
    private int selectedPosition;
    /**
     * Zero or negative means no timer. updateTimeoutText then shows "00:00"; otherwise it shows
     * the minutes followed by ":00".
     */
    private int timeoutMinutes; // min
    private int speed; // 1-100
    /**
     * Read only inside build, so it must be set through showRelationTing or hideRelationTing
     * before build to have any effect.
     */
    private boolean tingVisible;
    private String[] localVoiceIds;
    /**
     * 本地可用
     */
    private String[] localVoiceNames;
    private String[] onlineVoiceIds;
    /**
     * 在线可用
     */
    private String[] onlineVoiceNames;
    /**
     * 0 selects the local voice list and any other value selects the online list, as the mode == 0
     * tests in highlightVoice show.
     */
    private int mode;
    /**
     * Mode of the row highlighted last time. It is needed because selectedPosition is a child
     * index in that list, which may differ from the list for the current mode.
     */
    private int lastMode;
    private ReadTTSListener listener;
    private View exitView;
    private TextView timeoutText;
    private ImageView timeoutIcon;
    private Line_SeekBar speedSeekBar;
    /**
     * When it is 1, build makes the supplier view visible; any other value leaves that view as the
     * layout defines it.
     */
    private int supplier;

    public WindowReadTTS(Context context) {
        super(context);
    }

    public WindowReadTTS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadTTS(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ids and names at the same index describe one voice, and the names array must be at least as
     * long as the ids array, since addVoiceItems reads names[i] for every id. The arrays are
     * stored by reference.
     */
    public void init(int speed, int timeout, String[] idsL, String[] names_local, String[] idsO, String[] names_online,
                     int supplier) {
        this.speed = speed;
        this.timeoutMinutes = timeout;
        this.localVoiceIds = idsL;
        this.onlineVoiceIds = idsO;
        this.localVoiceNames = names_local;
        this.onlineVoiceNames = names_online;
        this.supplier = supplier;
    }

    /**
     * Chooses the action by view identity. Each branch does nothing when no listener is set, and
     * the timer branch logs "TTS_timing" only when the listener exists.
     */
    private View.OnClickListener mainClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == exitView) {
                if (listener != null) {
                    listener.onBack();
                }
            } else if (v == timeoutIcon || v == timeoutText) {
                if (listener != null) {
                    listener.onDismiss();
                    BEvent.event("TTS_timing");
                }
            } else if (v == tingLayout) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        }
    };

    /**
     * Order matters here: every view is looked up before addVoiceLists and updateTimeoutText write
     * into them, and init must already have stored the values these steps read.
     */
    @Override
    public void build(int style) {
        super.build(style);
        enableAnimation();
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.pop_read_tts, null);
        // Only the left padding comes from the first safe-inset value; the other sides stay 0.
        view.setPadding(DisplayUtil.getSafeInsets()[0], 0, 0, 0);

        tingLayout = (RelativeLayout) view.findViewById(R.id.tts_text_ting_view);
        localVoicesLayout = (LinearLayout) view.findViewById(R.id.tts_voices);
        onlineVoicesLayout = (LinearLayout) view.findViewById(R.id.tts_voices_quality);
        timeoutIcon = (ImageView) view.findViewById(R.id.tts_timeout);
        speedSeekBar = (Line_SeekBar) view.findViewById(R.id.tts_speed);
        exitView = view.findViewById(R.id.tts_exit);
        if (supplier == 1) {
            view.findViewById(R.id.supplier).setVisibility(VISIBLE);
        }

        timeoutText = (TextView) view.findViewById(R.id.tts_timeout_str);
        // Seek bar end labels: "slow" on the left with aliquot value -1 and "fast" on the right
        // with value 1.
        Aliquot aliquot_L = new Aliquot("慢", 0, 1);
        Aliquot aliquot_R = new Aliquot("快", 0, 0);
        aliquot_L.mAliquotValue = -1;
        aliquot_R.mAliquotValue = 1;
        // The speed stored by init is passed in here as the bar's starting position.
        speedSeekBar.initSeekParam(100, 1, speed, aliquot_L, aliquot_R, false);
        addVoiceLists();
        updateTimeoutText();

        addButtom(view);

        if (tingVisible) {
            tingLayout.setVisibility(VISIBLE);
        } else {
            tingLayout.setVisibility(GONE);
        }

        tingLayout.setOnClickListener(mainClickListener);
        timeoutText.setOnClickListener(mainClickListener);
        timeoutIcon.setOnClickListener(mainClickListener);
        speedSeekBar.setListenerSeek(seekListener);
        exitView.setOnClickListener(mainClickListener);
    }

    private void addVoiceLists() {
        addVoiceItems(localVoiceIds, localVoiceNames, 0);
        addVoiceItems(onlineVoiceIds, onlineVoiceNames, 1);
    }

    /**
     * Online rows call onVoiceItemClick with local false and local rows call it with true, which
     * becomes mode 1 or 0.
     */
    private View.OnClickListener onlineVoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onVoiceItemClick(v, false);
        }
    };

    private View.OnClickListener localVoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onVoiceItemClick(v, true);
        }
    };

    // 把声音列表添加进去
    private boolean addVoiceItems(String[] stringsL, String[] names, int ttsMode) {
        // If either array is null, no rows are added. Each row is tagged with its index, id and
        // name, and onVoiceItemClick reads these tags back. ttsMode 0 puts rows in the local list
        // and any other value puts them in the online list.
        boolean result = false;
        if (stringsL == null || names == null) {
            // do nothing
        } else {
            for (int i = 0; i < stringsL.length; i++) {
                ViewGroup viewVoice = (ViewGroup) mInflater.inflate(R.layout.tts_block_voices, null);
                TextView voice = (TextView) viewVoice.findViewById(R.id.tts_voice);
                // The stored index equals the row's child position only when the target layout had
                // no children before; highlightVoice relies on that match.
                viewVoice.setTag(R.id.tts_voice_index_key, i);
                viewVoice.setTag(R.id.tts_voice_ids_key, stringsL[i]);
                viewVoice.setTag(R.id.tts_voice_name_key, names[i]);
                voice.setText(names[i]);
                if (ttsMode == 0) {
                    viewVoice.setOnClickListener(localVoiceClickListener);
                    localVoicesLayout.addView(viewVoice);
                } else {
                    viewVoice.setOnClickListener(onlineVoiceClickListener);
                    onlineVoicesLayout.addView(viewVoice);
                }
            }
        }
        return result;
    }

    public void setListener(ReadTTSListener listener) {
        this.listener = listener;
    }

    /**
     * Updates the readout at once. Only positive minutes log "TTS_timing_select": for example 30
     * logs set="30", while -1 for off logs nothing.
     */
    public void setTTSTimeout(int min) {
        this.timeoutMinutes = min;
        updateTimeoutText();
        if (min > 0) {
            ArrayMap<String, String> argv = new ArrayMap<>();
            argv.put("set", String.valueOf(min));
            BEvent.event("TTS_timing_select", argv);
        }
    }

    /**
     * Finds the row for the current mode's voice id and highlights it. For example, mode 1 with a
     * voiceO absent from onlineVoiceIds highlights online row 0, because findVoiceIndex falls back
     * to 0.
     */
    public void setTTSCheckText(int mode, String voiceL, String voiceO) {
        this.mode = mode;
        int index;
        if (this.mode == 0) {
            index = findVoiceIndex(voiceL, localVoiceIds);
        } else {
            index = findVoiceIndex(voiceO, onlineVoiceIds);
        }
        highlightVoice(index);
    }

    /**
     * Restores the normal colour on the old row in lastMode's list first, then colours the new row
     * in mode's list. It records the clamped index so the next call knows which row to reset.
     */
    private void highlightVoice(int index) {
        int clrNormal = getResources().getColor(R.color.menu_setting_text);
        int clrFoucs = getResources().getColor(R.color.color_green_tts);
        selectVoiceItem(lastMode == 0 ? localVoicesLayout : onlineVoicesLayout, selectedPosition, clrNormal);
        selectedPosition = selectVoiceItem(mode == 0 ? localVoicesLayout : onlineVoicesLayout, index, clrFoucs);
        lastMode = mode;
    }

    /**
     * Linear search for an exact match. A null voice, a null list or no match all return 0, so the
     * first row is used.
     */
    private int findVoiceIndex(String voice, String[] list) {
        int count = voice != null && list != null ? list.length : 0;
        for (int i = 0; i < count; i++) {
            if (list[i].equals(voice)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * An index past the last child is clamped to 0. For example, index 5 with 3 children colours
     * child 0 and returns 0. A null layout colours nothing and returns the index unchanged.
     */
    private int selectVoiceItem(ViewGroup voiceLayout, int index, int Color) {
        if (voiceLayout != null && index >= voiceLayout.getChildCount())
            index = 0;
        if (voiceLayout != null && index < voiceLayout.getChildCount()) {
            View viewVoice = voiceLayout.getChildAt(index);
            TextView ttsVoice = (TextView) viewVoice.findViewById(R.id.tts_voice);
            ttsVoice.setTextColor(Color);
        }
        return index;
    }

    /**
     * With no listener, nothing happens. onCheck can veto the choice by returning false; only when
     * it returns true does mode change, onResult receive the id and name, and the row get
     * highlighted.
     */
    private void onVoiceItemClick(View view, boolean local) {
        if (listener != null) {
            int index = (Integer) view.getTag(R.id.tts_voice_index_key);
            String voice = (String) view.getTag(R.id.tts_voice_ids_key);
            String strName = (String) view.getTag(R.id.tts_voice_name_key);

            boolean res = true;
            if (local) {
                if (listener != null) {
                    res = listener.onCheck(0, voice);
                }
            } else {
                if (listener != null) {
                    res = listener.onCheck(1, voice);
                }
            }
            if (res) {
                mode = local ? 0 : 1;
                listener.onResult(mode, voice, strName);
                highlightVoice(index);
            }
        }
    }

    /**
     * Writes into timeoutText and timeoutIcon, so it can only run after build has looked them up.
     * For example, 15 shows "15:00" with the focused clock icon.
     */
    @SuppressLint("SetTextI18n")
    private void updateTimeoutText() {
        if (timeoutMinutes <= 0) {
            timeoutText.setText("00:00");
            timeoutText.setTextColor(getResources().getColor(R.color.color_font_light_555555));
            timeoutIcon.setImageResource(R.drawable.img_clock_selector);
        } else {
            timeoutText.setText(timeoutMinutes + ":00");
            timeoutText.setTextColor(getResources().getColor(R.color.color_dark_text_secondary));
            timeoutIcon.setImageResource(R.drawable.img_clock_focus);
        }
    }

    /**
     * Only records the flag; the ting layout's visibility is set from it on the next build.
     */
    public void showRelationTing() {
        tingVisible = true;
    }

    public void hideRelationTing() {
        tingVisible = false;
    }

    /**
     * Only onSeek is forwarded, passing the seek value to onSelect; adjust does nothing.
     */
    private ListenerSeek seekListener = new ListenerSeek() {

        @Override
        public void onSeek(View view, int seek, int model) {
            if (listener != null) {
                listener.onSelect(seek);
            }
        }

        @Override
        public void adjust(View view, int progress, int model) {

        }
    };
}
