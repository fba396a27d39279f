/*
 * An ImageView for covers: it stretches the picture to its bounds, can fade a new bitmap in, can
 * reserve right padding, and can draw a play mark over the bottom-left corner.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;

/**
 * 书的封面；有声书在左下角画一个播放标记
 */
public class BookCoverView extends ImageView implements CoverView {
    private boolean needVoice;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public BookCoverView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    public void clearCover() {
        setImageBitmap(null);
    }

    @Override
    public void setCoverDefault() {
        setImageResource(R.drawable.book_cover_default);
    }

    /** animate 为 true 时封面淡入 */
    @Override
    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        setImageBitmap(bitmap);
        // A null bitmap clears at once without the fade; a real one starts fully transparent and
        // reaches full opacity over 200 ms.
        if (animate && bitmap != null) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200);
        }
    }

    /** 各类书的封面画法相同 */
    public void setCoverType(int coverType) {
    }

    public void setNeedVoice(boolean needVoice) {
        this.needVoice = needVoice;
        invalidate();
    }

    /** 右侧留出阴影的位置 */
    public void setNeedRightMargin(boolean needRightMargin) {
        // The padding scales with screen density: at 480 dpi the right edge keeps 6 px free.
        setPadding(0, 0, needRightMargin ? getResources().getDisplayMetrics().densityDpi / 80 : 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (needVoice) {
            // The mark is a fifth of the width. Example: width 100 gives size 20, a circle of
            // radius 10 centred at (20, height - 20), and a white triangle from x 18 to x 26 with
            // its tip at height - 20.
            float size = getWidth() / 5f;
            float left = size / 2;
            float bottom = getHeight() - size / 2;
            paint.setColor(Color.argb(160, 0, 0, 0));
            canvas.drawCircle(left + size / 2, bottom - size / 2, size / 2, paint);
            path.reset();
            path.moveTo(left + size * 0.4f, bottom - size * 0.75f);
            path.lineTo(left + size * 0.4f, bottom - size * 0.25f);
            path.lineTo(left + size * 0.8f, bottom - size / 2);
            path.close();
            paint.setColor(Color.WHITE);
            canvas.drawPath(path, paint);
        }
    }
}
