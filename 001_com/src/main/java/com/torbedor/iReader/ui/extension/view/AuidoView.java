/*
 * A horizontal audio control that inflates its layout into itself and exposes the play and stop
 * text views as public fields. The play view starts with the pause drawable as its background.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;

public class AuidoView extends LinearLayout {
    public TextView mPlayView;
    public TextView mStopView;

    public AuidoView(Context context) {
        super(context);
        init(context);
    }

    public AuidoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        inflater.inflate(R.layout.book_view_audio_layout, this);
        mPlayView = (TextView) findViewById(R.id.book_view_audio_play);
        mPlayView.setBackgroundResource(R.drawable.book_view_audio_pause);
        mStopView = (TextView) findViewById(R.id.book_view_audio_stop);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
