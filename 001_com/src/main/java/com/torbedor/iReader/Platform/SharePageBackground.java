/*
 * Paints a share-card background as a Drawable, layered in a fixed order: a cover (a solid colour,
 * or a bitmap scaled to fill), then decoration chosen by the current style, then an optional
 * overlay. The cover is chosen by setStyle and setCoverBitmap. Style 0 adds tiled edge strips.
 * Style 1 adds a flower image in the top-right corner and, once setBottomOffset has supplied a
 * positive height, a gradient band closed by a dotted line. Each setter calls invalidateSelf so
 * the host redraws.
 */
package com.torbedor.iReader.Platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

public class SharePageBackground extends Drawable {

    /**
     * Drawn first. It fills the full bounds, except a bitmap in style 2, which is centred and
     * scaled. Replaced on every setStyle call and on setCoverBitmap with a non-null bitmap.
     */
    private Drawable cover;
    private Drawable gradientDrawable;
    private Context context;
    private Paint strokePaint;
    private Path dashPath;
    private BitmapDrawable topBorder;
    private BitmapDrawable leftBorder;
    private BitmapDrawable flowerDrawable;
    /**
     * Thickness of the style 0 edge strips, in raw pixels rather than dp.
     */
    private int borderWidth;
    /**
     * Height in pixels of the style 1 gradient band measured from the top; zero or less skips the
     * band and its dotted line.
     */
    private int bottomOffset;
    private int flowerOffset;
    private Paint overlayPaint;
    private boolean hasOverlay;
    /**
     * 0 draws tiled borders, 1 draws the flower and band, 2 draws a scaled bitmap cover; any other
     * value draws only the cover.
     */
    private int style;

    public SharePageBackground(Context context) {
        this.context = context;
        leftBorder = (BitmapDrawable) this.context.getResources().getDrawable(R.drawable.share_style0_border_icon);
        topBorder = (BitmapDrawable) this.context.getResources().getDrawable(R.drawable.share_style0_border_icon_horiz);
        // Repeating along one axis lets the narrow strip images cover an edge of any length.
        leftBorder.setTileModeY(Shader.TileMode.REPEAT);
        topBorder.setTileModeX(Shader.TileMode.REPEAT);
        flowerDrawable = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.share_icon_bg_flower));
        borderWidth = 8;
        gradientDrawable = this.context.getResources().getDrawable(R.drawable.shape_gradient);
        flowerOffset = Util.dipToPixel(context, 4.4f);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The same dip value serves as the stroke width and as the radius of each dot.
        int radius =Util.dipToPixel(context, 4);
        strokePaint.setStrokeWidth(radius);
        dashPath = new Path();
        dashPath.addCircle(0, 0, radius, Path.Direction.CW);
        // Stamps one circle of radius r every 3r along a stroked path, which gives a dotted line;
        // at 3x density r is 12px, so dots are 36px apart.
        strokePaint.setPathEffect(new PathDashPathEffect(dashPath, radius * 3, 0, PathDashPathEffect.Style.ROTATE));

        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Zero-size bounds draw nothing. The clip keeps the over-wide bitmap cover and the flower,
        // which can extend past the bounds, inside them.
        if(getBounds().width() == 0 || getBounds().height() == 0)
            return;
        canvas.clipRect(getBounds());
        drawCover(getBounds(), canvas);
        drawBorders(getBounds(), canvas);
        if(hasOverlay)
            canvas.drawRect(getBounds(), overlayPaint);
    }

    private void drawCover(Rect bounds, Canvas canvas) {
        if(bounds == null || cover == null)
            return;
        // Centre-crop: the scale is the larger of the two fit ratios. For a 200x100 bitmap in
        // 100x100 bounds, 20000 > 10000, so scale = 100/100 = 1. The bounds become (-50, 0, 150,
        // 100) and the sides are clipped.
        if(cover instanceof BitmapDrawable && style == 2){
            Bitmap bp = ((BitmapDrawable)cover).getBitmap();
            float scale;
            if(bp.getWidth() * bounds.height() > bounds.width() * bp.getHeight())
                scale = (float) bounds.height() / (float) bp.getHeight();
            else
                scale = (float) bounds.width() / (float) bp.getWidth();
            cover.setBounds((int)(bounds.width()/2 - bp.getWidth()* scale / 2),(int) (bounds.height()/2 - bp.getHeight()* scale / 2),
                    (int)(bounds.width()/2 + bp.getWidth() * scale / 2),(int) (bounds.height()/2 + bp.getHeight()* scale / 2));
        }else
            cover.setBounds(bounds);
        cover.draw(canvas);
        // Style 1 only: the gradient covers the top bottomOffset pixels and the dotted line marks
        // its lower edge.
        if (style == 1 && bottomOffset > 0) {
            gradientDrawable.setBounds(0, 0, bounds.width(), bottomOffset);
            gradientDrawable.draw(canvas);
            // The circle path has already been handed to the path effect, so this field is reused
            // here to hold the horizontal line.
            dashPath.reset();
            dashPath.moveTo(0, bottomOffset);
            dashPath.lineTo(bounds.width(), bottomOffset);
            canvas.drawPath(dashPath, strokePaint);
        }
    }

    private void drawBorders(Rect bounds, Canvas canvas) {
        if(bounds == null)
            return;
        if(style == 0) {
            canvas.save();
            // The top strip sits between the two side strips, so the corners are not painted
            // twice.
            leftBorder.setBounds(0, 0, borderWidth, bounds.height());
            topBorder.setBounds(borderWidth, 0, bounds.width() - borderWidth, borderWidth);
            leftBorder.draw(canvas);
            topBorder.draw(canvas);
            canvas.restore();
            canvas.save();
            // Reuses the same bounds by shifting the canvas, drawing the left strip again at the
            // right edge and the top strip again at the bottom edge.
            canvas.translate(bounds.width() - borderWidth, 0);
            leftBorder.draw(canvas);
            canvas.restore();
            canvas.save();
            canvas.translate(0, bounds.height() - borderWidth);
            topBorder.draw(canvas);
            canvas.restore();
        }else if(style == 1){
            // The flower is 5/12 of the width, with its height kept at the image aspect ratio. For
            // a width of 1200 it is 500 wide, and its right edge sits flowerOffset past the
            // bounds, where it is clipped.
            int boundsWidth = bounds.width() * 5 / 12;
            int boundsHeight = flowerDrawable.getIntrinsicHeight() * boundsWidth / flowerDrawable.getIntrinsicWidth();
            flowerDrawable.setBounds(bounds.width() + flowerOffset - boundsWidth, 0, bounds.width() + flowerOffset ,
                    boundsHeight);
            flowerDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Each case builds a fresh ColorDrawable, so a bitmap cover from setCoverBitmap is dropped.
     * Call setCoverBitmap after this method to keep it.
     */
    public void setStyle(int type){
        style = type;
        switch (type){
            case 0:
                cover = new ColorDrawable(context.getResources().getColor(R.color.fcfcfc));
                break;
            case 1:
                cover = new ColorDrawable(context.getResources().getColor(R.color.share_bg_style1_color));
                // The dotted line is drawn only in style 1, so the stroke colour is set only here.
                strokePaint.setColor(context.getResources().getColor(R.color.share_bg_style1_color));
                break;
            case 3:
                cover = new ColorDrawable(context.getResources().getColor(R.color.item_h1_text_color));
                break;
            default:
                // Covers type 2 and any unknown type with a fully transparent cover.
                cover = new ColorDrawable(0);
        }
        invalidateSelf();
    }

    public void setBottomOffset(int bottom){
        this.bottomOffset = bottom;
        invalidateSelf();
    }

    public void setCoverBitmap(Bitmap b){
        // A null bitmap leaves the cover and style unchanged but still triggers a redraw.
        if(b != null) {
            cover = new BitmapDrawable(b);
            style = 2;
        }
        invalidateSelf();
    }
}
