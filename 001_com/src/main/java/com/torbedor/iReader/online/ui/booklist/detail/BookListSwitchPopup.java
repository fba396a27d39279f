/*
 * A popup offering two text choices whose clicks are forwarded to a single listener set by the
 * caller. It dismisses itself on a touch-down outside its content view. Each constructor lets
 * BasePopup set up first, then calls initView to bind the two views, and their texts are set
 * afterwards through setOpenText and setCloseText.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.ui.view.widget.base.BasePopup;

public class BookListSwitchPopup extends BasePopup {

    private TextView openTextView;
    private TextView closeTextView;

    private OnViewClickListener itemClickListener;

    public TextView getOpenTextView() {
        return openTextView;
    }

    public TextView getCloseTextView() {
        return closeTextView;
    }

    public BookListSwitchPopup(View contentView) {
        super(contentView);
        initView(contentView);
    }

    public BookListSwitchPopup(View v, int width, int height) {
        super(v, width, height);
        initView(v);
    }

    public BookListSwitchPopup(View v, int width, int height, boolean h) {
        super(v, width, height, h);
        initView(v);
    }

    @Override
    public void initView(View v) {
        openTextView = (TextView) v.findViewById(R.id.switch_open_tv);
        closeTextView = (TextView) v.findViewById(R.id.switch_close_tv);
        openTextView.setOnClickListener(viewClickListener);
        closeTextView.setOnClickListener(viewClickListener);
    }

    public void setOpenText(String text){
        openTextView.setText(text);
    }

    public void setCloseText(String text){
        closeTextView.setText(text);
    }

    @Override
    public void onDismissPrepare() {

    }

    @Override
    public void onOutsideTouch(View v, MotionEvent event) {
        if(isShowing()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && isOutside((int) event.getY(), (int) event.getX())) {
                dismiss();
            }
        }
    }

    /**
     * i is the y coordinate and j the x coordinate, in that order. With a content view 300 tall
     * and 200 wide, y=310 or x=-1 counts as outside, while exactly 300 or 200 does not.
     */
    public boolean isOutside(int i, int j) {
        return i < 0 || j < 0 || i > getContentView().getHeight() || j > getContentView().getWidth();
    }

    /**
     * Field initializers run after super(...) returns, so this listener already exists when the
     * constructor's initView call attaches it to both views. The click is dropped if no item
     * listener has been set.
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onViewClick(v);
            }
        }
    };

    public void setOnItemClickListener(OnViewClickListener iOnClickListener) {
        itemClickListener = iOnClickListener;
    }

    interface OnViewClickListener {
        void onViewClick(View view);
    }
}
