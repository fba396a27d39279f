/*
 * Video control bar inflated from a layout into this LinearLayout, with play and full-screen
 * buttons, a seek bar, and played and total time labels. The child views are looked up once after
 * inflation. The setters forward text, progress and the seek listener to them, and the button and
 * seek bar fields are public so callers attach their own handlers. setIsFull records the
 * full-screen flag and switches the seek row and the button icon to match.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;

public class IreaderVideoControler extends LinearLayout {
	private TextView durationText = null;
	public ImageView videoPlayButton = null;
	public ImageView videoFixButton = null;
	public SeekBar videoSeekbar = null;
	private TextView playedText = null;
	private View seekLayout = null;
	/**
	 * Only changed by setIsFull; the views keep their inflated state until that is first called.
	 */
	private boolean isFull = false;
	public IreaderVideoControler(Context context) {
		super(context);
		initView(context);
	}
	
	public IreaderVideoControler(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public IreaderVideoControler(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	private void initView (Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children directly, so the
		// findViewById calls below find them.
		inflater.inflate(R.layout.book_video_controler_layout, this);
		durationText = (TextView)findViewById(R.id.book_video_controler_duration_time);
		playedText = (TextView)findViewById(R.id.book_video_controler_played_time);
		videoFixButton = (ImageView)findViewById(R.id.book_video_controler_full);
		videoSeekbar = (SeekBar)findViewById(R.id.book_video_controler_seekbar);
		videoPlayButton = (ImageView)findViewById(R.id.book_video_controler_play);
		seekLayout = findViewById(R.id.book_video_seek_layout);
	}
	
	public void setPlayedTime (String playedTime) {
		playedText.setText(playedTime);
	}
	
	public void setDurationTime(String durationTime) {
		durationText.setText(durationTime);
	}
	
	public void setOnSeekBarChangeListener (SeekBar.OnSeekBarChangeListener listener){
		videoSeekbar.setOnSeekBarChangeListener(listener);
	}
	
	public void setProgress(int progress) {
		videoSeekbar.setProgress(progress);
	}
	public void setIsFull(boolean isFull) {
		this.isFull = isFull;
		// Full screen shows the seek row and the min icon; otherwise the row is GONE, taking no
		// space, and the button shows the max icon.
		if(isFull){
			seekLayout.setVisibility(View.VISIBLE);
			videoFixButton.setImageResource(R.drawable.book_video_controler_min);
		}else{
			seekLayout.setVisibility(View.GONE);
			videoFixButton.setImageResource(R.drawable.book_video_controler_max);
		}
	}
	
	public boolean getIsFull() {
		return isFull;
	}
}
