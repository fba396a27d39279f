/*
 * Draws a rotating arc that grows and then shrinks, driven by an endless 1.5-second animation that
 * writes progress and redraws.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.util.DeviceUtils;

/**
 * Loading
 */
public class LoadingView extends View 
{
	private ProgressAnimation animation = new ProgressAnimation();
	private float progress;
	private int strokeWidth;
	private Paint paint;
	private RectF arcBounds;
	
	public LoadingView(Context context) 
	{
		super(context);
		strokeWidth = DeviceUtils.dipToPx(getContext(), 3);
		paint = new Paint();
		paint.setColor(0xAAFFFFFF);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The bounds are inset by the stroke width so the full stroke stays inside the view.
		arcBounds = new RectF(strokeWidth, strokeWidth, getWidth()-strokeWidth, getHeight()-strokeWidth);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// At progress 0.25 the canvas turns 90° and the arc sweeps 150° from 360. At 0.75 it turns
		// 270° and sweeps 150° backward from 300. Both halves give a 300° arc at 0.5, so there is
		// no jump.
		canvas.rotate(progress*360f, getWidth()/2, getHeight()/2);
		float sweepAngle = progress*300f;
		
		if (progress < 0.5)
		{
			sweepAngle = progress*600f;
			canvas.drawArc(arcBounds, 360, sweepAngle, false, paint);
		}
		else
		{
			sweepAngle = (1.0f - progress)*600f;
			canvas.drawArc(arcBounds, 300, -sweepAngle, false, paint);
		}
	}
	
	public void restartAnimation()
	{
		clearAnimation();
		startAnimation(animation);
	}
	
	public Animation getLoadingAnimation()
	{
		return animation;
	}
	
	private class ProgressAnimation extends Animation
	{
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) 
		{
			super.initialize(width, height, parentWidth, parentHeight);
			setFillAfter(true);
			setRepeatMode(Animation.RESTART);
			setRepeatCount(Animation.INFINITE);
			setDuration(1500);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) 
		{
			progress = interpolatedTime;
			invalidate();
		}
	}
}
