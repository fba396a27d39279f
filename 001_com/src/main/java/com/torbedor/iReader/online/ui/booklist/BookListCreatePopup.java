/*
 * Shows a full-screen overlay with two panels that slide up from below: one opens the book list
 * creation screen, the other has no action yet. show inflates the overlay once, adds it over the
 * activity's content and starts the entry animations, with the second panel following the first
 * after 100 ms through the shared Handler. dismiss plays the exit animations in reverse order.
 * When the first panel's animation ends, it removes the overlay and drops contentView, so the next
 * show inflates a fresh one.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

/**
 * 创建书单
 */
public class BookListCreatePopup implements View.OnClickListener
{
	private Activity activity;
	private View contentView;
	private View createLayout;
	private View seekLayout;
	private Animation createEnterAnim;
	private Animation seekEnterAnim;
	
	private Animation createExitAnim;
	private Animation seekExitAnim;
	/**
	 * Handler tied to the looper of the thread that constructs the popup. It staggers the two
	 * panels and defers removal of the overlay.
	 */
	private Handler handler = new Handler();
	
	public BookListCreatePopup(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * 显示
	 */
	public void show()
	{
		if (contentView == null)
		{
			contentView = View.inflate(activity, R.layout.create_booklist_view, null);
			contentView.setOnClickListener(this);
		}

		ViewParent mViewParent = contentView.getParent();
		// Only a detached overlay is set up and added, so calling show while it is already showing
		// does nothing.
		if (mViewParent == null)// 尚未添加到界面
		{
			createLayout = contentView.findViewById(R.id.create_booklist_ll);
			seekLayout = contentView.findViewById(R.id.seek_booklist_ll);
			createLayout.setOnClickListener(this);
			seekLayout.setOnClickListener(this);

			// Panels start hidden so they don't appear at their final place before their
			// animations begin.
			createLayout.setVisibility(View.INVISIBLE);
			seekLayout.setVisibility(View.INVISIBLE);

			FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			activity.addContentView(contentView, mParams);
			
			startEnterAnimation();
		}

	}

	private void startEnterAnimation()
	{
		if (createEnterAnim == null){			
			// Slides up from 150 dp below its place over 400 ms. The overshoot tension of 1.5
			// carries it slightly past its place before it settles back.
			createEnterAnim = new TranslateAnimation(0,0,Util.dipToPixel(activity, 150),0);
			createEnterAnim.setInterpolator(new OvershootInterpolator(1.5f));
			createEnterAnim.setDuration(400);
		}
		if (seekEnterAnim == null){			
			seekEnterAnim = new TranslateAnimation(0,0,Util.dipToPixel(activity, 150),0);
			seekEnterAnim.setInterpolator(new OvershootInterpolator(1.5f));
			seekEnterAnim.setDuration(400);
		}
	
		if (createLayout != null){			
			createLayout.startAnimation(createEnterAnim);
			createLayout.setVisibility(View.VISIBLE);
		}
		
		
		// The search panel starts 100 ms after the create panel, giving a staggered entry.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (seekLayout != null)
				{
					seekLayout.startAnimation(seekEnterAnim);
					seekLayout.setVisibility(View.VISIBLE);
				}
			}
		}, 100);
		
	}

	/**
	 * 是否显示
	 */
	public boolean isShowing()
	{
		// True from addContentView until the overlay is removed at the end of dismiss.
		return contentView != null && contentView.getParent() != null;
	}

	/**
	 * 隐藏
	 */
	public void dismiss()
	{
		if (createExitAnim == null){
			// Moves the panel down by half the display height plus 80 dp, e.g. 960 pixels plus 80
			// dp on a 1920-pixel-tall display. setFillAfter keeps it at the end position after the
			// 200 ms run instead of snapping back.
			createExitAnim = new TranslateAnimation(0,0, 0, DeviceInfor.DisplayHeight()/2 + Util.dipToPixel(activity, 80));
			createExitAnim.setDuration(200);
			createExitAnim.setFillAfter(true);
		}
		
		if (seekExitAnim == null){			
			seekExitAnim = new TranslateAnimation(0,0, 0, DeviceInfor.DisplayHeight()/2 + Util.dipToPixel(activity, 80));
			seekExitAnim.setDuration(200);
			seekExitAnim.setFillAfter(true);
		}
		// Exit runs in reverse order: the search panel goes first and the create panel follows 100
		// ms later.
		seekLayout.startAnimation(seekExitAnim);
		seekLayout.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(seekLayout != null && createLayout != null){
					
					createLayout.startAnimation(createExitAnim);
					createExitAnim.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							
						}
						@Override
						public void onAnimationRepeat(Animation animation)
						{
							
						}
						@Override
						public void onAnimationEnd(Animation animation)
						{
							// Removal is posted to run after the animation callback returns,
							// rather than changing the view hierarchy inside it.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									if (contentView != null)
									{
										ViewParent vp = contentView.getParent();
										if (vp != null)
										{
											ViewGroup parent = (ViewGroup) vp;
											parent.removeView(contentView);
											// Clearing the reference makes isShowing return false
											// and makes the next show inflate a new overlay with
											// new panel references.
											contentView = null;
										}
									}
								}
							});
						}	
					});
					createLayout.setVisibility(View.VISIBLE);
				}
			}
		}, 100);
	}

	@Override
	public void onClick(View v)
	{
		// A click on the view with id create_all_rl dismisses the overlay.
		if (v.getId() == R.id.create_all_rl)
		{
			dismiss();
		//指向创建书单
		} else if (v.getId() == R.id.create_booklist_ll)
		{
			Intent intent = new Intent(activity, ActivityBookListCreater.class);
			// CreateType 0 is passed to ActivityBookListCreater, and the push-left transition is
			// then applied to the current activity.
			intent.putExtra("CreateType", 0);
			activity.startActivity(intent);
			Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
		//指向搜索书单
		} else if (v.getId() == R.id.seek_booklist_ll)
		{
			
		}

	}

}
