/*
 * A color picker made of two horizontal bars, each with a circular thumb. The top bar is a full
 * hue spectrum. The bottom bar shows the selected hue under a black-to-transparent overlay and
 * sets brightness. onLayout places both bars, onDraw paints them, and dragging along either bar
 * updates hue or brightness and reports the HSV triple to a listener. The starting thumb positions
 * come from a stored theme color, read again whenever the measured width changes.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;

/**颜色选择控件*/ 
public class ColorPickView extends View {
	private static final int CORNER_RADIUS = 15;
	private static final int THUMB_RADIUS = 30; //选中点半径
	/**
	 * Bar rectangles are inset by THUMB_RADIUS on both sides so the thumb circles stay inside the
	 * view at the ends.
	 */
	private RectF hueRect = new RectF();
	private RectF brightnessRect = new RectF();
	private Paint huePaint;
	private Paint brightnessPaint;
	private Paint selectedColorPaint;
	private LinearGradient hueGradient;
	private LinearGradient brightnessGradient;
	private Paint thumbPaint;
	
	private static final int BAR_HEIGHT = 20; //色条高度
	private static final int BAR_SPACING = 100; //两个色条间距
	private int barTop;
	/**色调(无饱和度和明度,0-360)*/
	private int hue;
	/**选中点X坐标(像素, 色调) */
	private float huePos = THUMB_RADIUS;
	/**明度(1f-0f) */
	private float brightness;
	/**选中点X坐标(像素, 明度) */
	private float brightnessPos = THUMB_RADIUS;
	/**触摸标识*/
	private int touchMode; 
	private final int HUE_MODE = 1;
	private final int BRIGHTNESS_MODE = 2;
	/**HSV颜色改变*/
	public interface OnHsvChangedListener{
		public void onHsvChanged(float[] hsv);
	}
	private OnHsvChangedListener onHsvChangedListener;
	
	public ColorPickView(Context context) {
		this(context,null);
	}
	
	public ColorPickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPaints();
	}
	
	/**渐变数组*/
	private int[] buildHueColors() {
	    // There are 361 stops, for hue 0 through 360 inclusive, so the spectrum ends back at red.
	    // index always equals i.
	    final int[] hue = new int[360 + 1];
	    int index = 0;
	    for (int i = 0; i < hue.length; ++i) {
	        hue[index] = Color.HSVToColor(new float[] {i, 1, 1});
	        index = index + 1;
	    }
	    return hue;
	}
	
	private void updateHue(float barX){
		// Maps the touch x across the whole view width to whole degrees: x 540 on a 1080-wide view
		// gives 180.
		hue = (int) (360 * barX / getWidth());
		float[] hsv = new float[] { hue, 1, 1 };
		selectedColorPaint.setColor(Color.HSVToColor(hsv));
		invalidate();
		if (onHsvChangedListener != null) {
			// The listener always receives saturation 1, paired with the current brightness.
			// selectedColorPaint keeps full brightness because it only tints the lower bar.
			onHsvChangedListener.onHsvChanged(new float[] { hue, 1, brightness });
		}
	}
	
	private void updateBrightness(float barX){
		// Brightness is the fraction of the width: x 270 of 1080 gives 0.25, darker toward the
		// left, where the black overlay is opaque.
		brightness = barX / getWidth();
		invalidate();
		if (onHsvChangedListener != null) {
			onHsvChangedListener.onHsvChanged(new float[] { hue, 1, brightness });
		}
	}
	
	private void initPaints() {
		huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		brightnessPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint.setColor(0xff000000);
		thumbPaint.setStrokeWidth(1);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int newWidth = getMeasuredWidth();
		// The width before the first measure is 0, so the stored color is applied on the first
		// measure and again only when the width actually changes.
		if (oldWidth != newWidth) {
			loadThemeColor();
		}
	}
	
	/**从SharedPreferences读取换肤颜色*/
	private void loadThemeColor() {
		// If the key is missing, 0 is read, which converts to hue 0 and brightness 0, putting both
		// thumbs at the left.
		int themeColor = SPHelperTemp.getInstance().getInt("themeColor", 0);
		float[] hsv = new float[3];
		Color.colorToHSV(themeColor, hsv);
		this.hue = (int) hsv[0];
		// This is integer arithmetic: hue 180 on a 1080-wide view gives 540.
		huePos = (hue * getMeasuredWidth() / 360);
		brightness = hsv[2];
		brightnessPos = getMeasuredWidth() * brightness;
		float[] hsv_s = new float[] { hue, 1, 1 };
		selectedColorPaint.setColor(Color.HSVToColor(hsv_s));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each gradient is created only on the first draw, from the rectangles onLayout has set,
		// and is not rebuilt afterwards.
		if(hueGradient == null) {
			hueGradient = new LinearGradient(hueRect.left, hueRect.top, hueRect.right, hueRect.bottom, buildHueColors(), null, Shader.TileMode.MIRROR);
			huePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			huePaint.setShader(hueGradient);
		}
		canvas.drawRoundRect(hueRect, CORNER_RADIUS, CORNER_RADIUS, huePaint);
		//选取Hue点
		canvas.drawCircle(huePos, hueRect.top + BAR_HEIGHT / 2, THUMB_RADIUS, thumbPaint);
		
		if(brightnessGradient == null) {
			brightnessGradient = new LinearGradient(brightnessRect.left, brightnessRect.top, brightnessRect.right, brightnessRect.bottom, Color.BLACK, 0x00000000, Shader.TileMode.CLAMP);
			brightnessPaint.setShader(brightnessGradient);
		}
		canvas.drawRoundRect(brightnessRect, CORNER_RADIUS, CORNER_RADIUS, selectedColorPaint);
		canvas.drawRoundRect(brightnessRect, CORNER_RADIUS, CORNER_RADIUS, brightnessPaint);
		//选取明度点
		canvas.drawCircle(brightnessPos, brightnessRect.top + BAR_HEIGHT / 2, THUMB_RADIUS, thumbPaint);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Centers a block two thumb diameters plus BAR_SPACING tall. With height 400:
		// (400-60-100)/2 = 120.
		barTop = (getMeasuredHeight() - THUMB_RADIUS * 2 - BAR_SPACING) / 2;
		int viewWidth = right - left;
		//色调
		int hueTop = barTop + (THUMB_RADIUS / 2 - BAR_HEIGHT / 2);
		hueRect.set(THUMB_RADIUS, hueTop, viewWidth - THUMB_RADIUS, hueTop + BAR_HEIGHT);
		//明度
		int brightnessTop = barTop + THUMB_RADIUS + BAR_SPACING + (THUMB_RADIUS / 2 - BAR_HEIGHT / 2);
		brightnessRect.set(THUMB_RADIUS, brightnessTop, viewWidth - THUMB_RADIUS, brightnessTop + BAR_HEIGHT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touchMode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only ACTION_MOVE changes the colors, so a tap without movement changes nothing. With
			// height 400, the hue band is y 120 to 180 and the brightness band is y 250 to 310.
			if (y > barTop && y < barTop + THUMB_RADIUS * 2) {//点击色调区域
				huePos = event.getX();
				updateHue(huePos);
				touchMode = HUE_MODE; 
			} else if (y > getHeight() / 2 + BAR_SPACING / 2 
					&& y < getHeight() / 2 + BAR_SPACING / 2 + THUMB_RADIUS * 2) { 
				//点击明度区域
				brightnessPos = event.getX();
				updateBrightness(brightnessPos);
				touchMode = BRIGHTNESS_MODE;
				if (y > barTop && y < barTop + THUMB_RADIUS * 2) {
					huePos = event.getX();
					updateHue(huePos);
					touchMode = HUE_MODE; 
				}else if(y > getHeight() / 2 + BAR_SPACING / 2 && y < getHeight() / 2 + BAR_SPACING / 2 + THUMB_RADIUS * 2){
					//点击明度区域
					brightnessPos = event.getX();
					updateBrightness(brightnessPos);
					touchMode = BRIGHTNESS_MODE;
				}
			}else if (touchMode == HUE_MODE) {
				huePos = event.getX();
				updateHue(huePos);
			}else if (touchMode == BRIGHTNESS_MODE) {
				brightnessPos = event.getX();
				updateBrightness(brightnessPos);
			}
			break;
			default:
				break;
		}
		// Every event is consumed, so the view keeps receiving the MOVE events that a drag depends
		// on.
		return true;
	}
	/**设置HSV改变监听器*/
	public void setOnHuvChangedListener(OnHsvChangedListener listener){
		onHsvChangedListener = listener;
	}
}
