/*
 * A single cartoon page cell that switches among four states: loading, retry, image shown and
 * pay-sale shown. setChapterId and showPage enter the loading state. setImageBitmap shows the
 * image or falls back to retry. showPaySale replaces the page with a sale view when no image is
 * present. Tapping the retry icon asks ReloadListener for either a chapter or a page reload, and
 * as an Observer the view receives Boolean updates that allow or block its progress bar.
 */
package com.torbedor.iReader.cartoon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorEventHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonFeeInfo;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;

import java.util.Observable;
import java.util.Observer;

public class CartoonPageView extends RelativeLayout implements Observer {

    /**
     * Opaque black paint for the padded bands at the top and bottom.
     */
    private Paint maskPaint;

    public interface ReloadListener {
        void onReloadChapter(int chapterId);
        void onReloadPage(CartoonPaintHead.Page reloadPage);
    }

    private CartoonSaleView saleView;
    private MaterialProgressBar progressBar;
    private LinearLayout loadingLayout;
    private ImageView loadingView;
    private ZoomImageView imageView;
    private TextView positionText;
    /**
     * Chapter this view stands for; the retry tap reloads it when the tagged page is invalid.
     */
    private int chapterId;
    private ReloadListener reloadListener;
    /**
     * True from entering the loading state until a bitmap or retry state arrives; only then may
     * the progress bar appear.
     */
    private boolean loading;
    /**
     * Set from Observable updates; false keeps the progress bar hidden even while loading.
     */
    private boolean progressEnabled = true;


    public CartoonPageView(Context context) {
        super(context);
        initView(context);
    }

    public CartoonPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {

        maskPaint = new Paint();
        maskPaint.setColor(0xff000000);

        inflate(context, R.layout.cartoon_viewpager_item, this);

        loadingLayout = (LinearLayout) findViewById(R.id.cartoon_page_loading_layout);
        positionText = (TextView) findViewById(R.id.cartoon_viewpager_item_position_tv);
        loadingView = (ImageView) findViewById(R.id.cartoon_loading_view);
        imageView = (ZoomImageView) findViewById(R.id.cartoon_viewpager_item_iv);
        progressBar = (MaterialProgressBar) findViewById(R.id.cartoon_progress);
        saleView =  (CartoonSaleView) findViewById(R.id.cartoon_sale_view);

        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter stores the bound page under this tag key, so the click reads the
                // page currently displayed.
                CartoonPaintHead.Page tag = (CartoonPaintHead.Page) getTag(R.id.tag_key);
                if (reloadListener != null) {
                    showLoadingState();
                    if (CartoonUtil.isInvalidPage(tag)) {
                        reloadListener.onReloadChapter(chapterId);
                    } else {
                        reloadListener.onReloadPage(tag);
                    }
                    // The spinner that showLoadingState may have shown is hidden again right after
                    // a manual retry.
                    progressBar.setVisibility(GONE);
                }
            }
        });
    }

    public View getImageView() {
        return imageView;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int top = getPaddingTop();
        int bottom = getPaddingBottom();

        // Paints over the padding before children draw, so the padded bands show as black.
        if (top > 0) {
            canvas.drawRect(0, 0, getWidth(), top, maskPaint);
        }

        if (bottom > 0) {
            canvas.drawRect(0, getHeight() - bottom, getWidth(), getHeight(), maskPaint);
        }
        super.dispatchDraw(canvas);
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setReloadListener(ReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
        // Hides the page number and shows loading. The adapter uses this for placeholder views,
        // which have no page.
        positionText.setVisibility(View.INVISIBLE);
        showLoadingState();
    }

    @SuppressLint("SetTextI18n")
    public void showPage(CartoonPaintHead.Page page, boolean isFirstChapterPage) {
        if (page != null) {
            positionText.setText("" + page.index);
            positionText.setVisibility(View.VISIBLE);

            if (isFirstChapterPage) {
                // This 8 dp top padding matches the 8 dp of extra height the adapter gives a
                // chapter's first page.
                imageView.setPadding(0, Util.dipToPixelRounded(APP.getAppContext(), 8), 0, 0);
            } else {
                imageView.setPadding(0, 0, 0, 0);
            }
            showLoadingState();
        }
    }


    private void showLoadingState() {
        loading = true;
        // Hiding the bar first lets updateProgressVisibility decide afresh, since it only shows a
        // bar that is not already shown.
        progressBar.setVisibility(View.GONE);
        updateProgressVisibility();
        imageView.setImageBitmap(null);
        // The retry icon is not clickable while loading; showRetryState makes it clickable again.
        loadingView.setClickable(false);
        loadingLayout.setVisibility(View.VISIBLE);
        saleView.setVisibility(View.GONE);
    }

    private void updateProgressVisibility() {
        // All four conditions must hold, and isShown also requires every ancestor to be visible.
        if (loading && getVisibility() == View.VISIBLE && progressEnabled && !progressBar.isShown()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void showRetryState() {
        loading = false;
        imageView.setImageResource(R.color.cartoon_page_bg);
        loadingView.setClickable(true);
        loadingView.setImageResource(R.drawable.cartoon_refresh_selector);
        loadingView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        saleView.setVisibility(View.GONE);
    }


    public void setImageBitmap(Bitmap bitmap) {
        loading = false;
        // A null or recycled bitmap cannot be drawn, so it is treated as a failed load and the
        // retry icon appears.
        if (bitmap != null && !bitmap.isRecycled()) {
            loadingView.setImageBitmap(null);
            loadingLayout.setVisibility(View.INVISIBLE);
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
            saleView.setVisibility(View.GONE);
        } else {
            showRetryState();
        }
    }

    public void showPaySale(CartoonFeeInfo fee, CartoonSaleView.OnSaleClickListener listener) {
        // The sale view appears only when the image view holds no live bitmap, so a displayed
        // image is never covered.
        if (fee != null && listener != null
                && (getBitmap() == null || getBitmap().isRecycled())) {
            loadingView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            saleView.setVisibility(View.VISIBLE);
            saleView.setOnSaleClickListener(listener, fee);

            // Logs a show event with the book and chapter IDs converted to strings.
            BehaviorEventHelper.showEvent("cartoon_pay", "\u6f2b\u753b\u4ed8\u8d39\u9875",
                                          "" + fee.bookId, "show", "" + fee.chapterId);
        }
    }

    public boolean isSaleShown() {
        return saleView != null && saleView.getVisibility() == View.VISIBLE;
    }

    public Bitmap getBitmap() {
        return imageView.getBitmap();
    }

    public void setGestureEnable(boolean gestureEnable) {
        imageView.setGestureEnable(gestureEnable);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data != null) {
            // data must be a Boolean; null updates are ignored.
            progressEnabled = (Boolean) data;
            updateProgressVisibility();
        }
    }

    public void triggerRetry() {
        loadingView.performClick();
    }

    public void setOverlayVisible(boolean visible) {
        if (imageView != null) {
            imageView.setDanmuVisible(visible);
        }
    }

    public void resetImage() {
        if (imageView != null) {
            imageView.reset();
        }
    }

    public void onOrientationChanged(boolean portrait) {
        // Orientation is passed on only while the sale view is visible.
        if (saleView != null && saleView.getVisibility() == VISIBLE) {
            saleView.setPortrait(portrait);
        }
    }

    public int getOverlayBottom() {
        int bottom = 0;
        if (imageView != null) {
            bottom = imageView.getContentHeight();
        }
        return bottom;
    }

    public void recycleImage() {
        if (imageView != null) {
            imageView.clearDanmu();
        }
    }
}
