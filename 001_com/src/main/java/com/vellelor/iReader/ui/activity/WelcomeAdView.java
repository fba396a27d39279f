/*
 * Hosts a splash-screen ad. It asks a factory for a screen ad placed in an inner container, then
 * reacts to the ad's callbacks: it adds a skip button with an optional countdown, reports show and
 * click events, and on a click either stores a jump intent or dispatches one at once. It does not
 * navigate by itself. It tells the host by sending message 22 on the handler, and the host can
 * then read getIntent and isClickedAdv. In night mode a black overlay is drawn over the children
 * and faded in by startNightAnim. The activity and handler must be set, by the Activity
 * constructor or setData, before loadAd is called.
 */
package com.vellelor.iReader.ui.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ad.view.AdCallback;
import app.ad.view.AdViewFactory;
import app.ad.screen.ScreenAdView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ad.AdLaunchHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookshelfUrlDispatcher;
import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Map;

/**
 * Welcome Screen Advertisement
 */
public class WelcomeAdView extends RelativeLayout implements ISplashView {

    private Context context;
    /**
     * Used by loadAd and by click intents; it stays null with the three View-style constructors
     * until setData is called.
     */
    private Activity activity;
    /**
     * Target of message 22 and of the removals of 15 and 22. initLayout creates a plain Handler
     * only when none was passed.
     */
    private Handler handler = null;
    /**
     * Set only for click types 1 and 100 to 105; null until then.
     */
    private Intent jumpIntent;
    /**
     * Set by a type 2 click. The next click with data resets it and is ignored, so clicks
     * alternate between handled and dropped.
     */
    private boolean clickedAd =  false;

    private ScreenAdView splashAd;
    private TextView skipButton;
    private RelativeLayout adContainer;
    private AdCallback adListener;
    private CountDownTimer countDownTimer;
    /**
     * Margin of the skip button
     */
    private static final int COUNT_DOWN_MARGIN = 15;

    /**
     * Color 0 is fully transparent, so dispatchDraw paints nothing visible until startNightAnim
     * raises the alpha.
     */
    private Paint nightPaint;

    public WelcomeAdView(Context context) {
        super(context);
        this.context = context;
        initLayout();
    }

    public WelcomeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayout();
    }

    public WelcomeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initLayout();
    }

    public WelcomeAdView(Activity context, Handler handler) {
        super(context);
        this.context = context;
        this.activity = context;
        this.handler = handler;
        // Assigned before initLayout so the null check there keeps the caller's handler instead of
        // creating one.
        initLayout();
    }

    /**
     * Initialize ad view
     */
    private void initLayout() {
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        AdViewGroup viewAd = new AdViewGroup(context);
        viewAd.setBackgroundColor(getResources().getColor(R.color.transparent));
        RelativeLayout.LayoutParams VAdLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adContainer = new RelativeLayout(context);
        // Hidden at first; the only code here that makes it visible is the load-failure path.
        adContainer.setVisibility(View.GONE);
        viewAd.addView(adContainer, VAdLp);
        LayoutParams IReaderAdLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // 150 - 37.5 = 112.5 dip kept free at the bottom, where this view's own background stays
        // uncovered.
        IReaderAdLp.bottomMargin = Util.dipToPixel(context, 150 - 37.5f);
        addView(viewAd, IReaderAdLp);

        setBackgroundResource(R.drawable.slogen_backgroud);

        if (handler == null) {
            handler = new Handler();
        }

        nightPaint = new Paint();
        nightPaint.setAntiAlias(true);
        nightPaint.setColor(0);
        // Test environment
        if (PluginRely.isDebug()) {
            AdManager.getInstance().useTestServer();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the overlay darkens the ad as well.
        super.dispatchDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), nightPaint);
        }
    }

    @Override
    public void startNightAnim() {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(800);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alphaProgress = (Float) animation.getAnimatedValue();
                    // Alpha peaks at 60 percent: progress 1 gives round(153) = 153, and progress
                    // 0.5 gives round(76.5) = 77.
                    nightPaint.setColor(Color.argb(Math.round(alphaProgress * 255 * 0.6f), 0, 0, 0));
                    postInvalidate();
                }
            });
            valueAnimator.start();
        }
    }

    @Override
    public void initAdManager() {
        APP.initAdManager();
    }

    @Override
    public void setAdTimeout(long time) {

    }

    @Override
    public boolean isEnterAd() {
        return false;
    }
    /**
     * Assign external data to nested objects
     *
     * @param activity
     * @param handler
     */
    public void setData(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public Intent getIntent() {
        return jumpIntent;
    }

    @Override
    public boolean isClickedAdv() {
        return clickedAd;
    }

    @Override
    public void cancelAdlistener() {
        if(splashAd != null) {
            splashAd.setListener(null);
        }
    }

    @Override
    public boolean loadAd() {
        // The factory may return null; loadAd then returns false and no callback will ever arrive,
        // so the caller has to continue on its own.
        splashAd = (ScreenAdView) AdViewFactory.create(activity, "6", adContainer);
        LOG.d("ad2 WelcomeAdView loadAd mAdSplash: "+ splashAd);
        if(splashAd != null) {
            // Must run before setListener, because initAdListener is what assigns adListener.
            initAdListener();
            splashAd.setListener(adListener);
            splashAd.loadAd();
        }
        return splashAd != null;
    }

    private void initAdListener() {
        adListener = new AdCallback() {
            @Override
            public void onLoadAdSuccess() {
                LOG.E("LOG","-------------------onLoadAdSuccess-----------------");
                // Ads that do not show themselves after loading are shown here.
                if(!splashAd.isAutoShow()) {
                    splashAd.showAd();
                }
            }

            @Override
            public void onLoadAdFailed() {
                // Failed to load ad
                LOG.E("LOG","-------------------onLoadAdFailed-----------------");
                // On failure the container is made visible, the ad handles the failure, and 22
                // tells the host to move on.
                adContainer.setVisibility(View.VISIBLE);
                splashAd.handleLoadAdFailed();
                handler.sendEmptyMessage(22);
            }

            @Override
            public void onCloseAd() {
                // Close ad
                closeAd();
            }

            /**
             * Advertisement click event
             * @param type click action type
             * @param data clicked action data
             */
            @Override
            public void onClickAd(int type, String data) {
                // Clicks without data are ignored entirely, with no report and no message.
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                if(clickedAd){
                    clickedAd = false;
                    return;
                }

                try {
                    Map<String, String> params = DeviceInfor.getBaseParams(context.getApplicationContext());
                    params.put("p1", Account.getInstance().getP1());
                    params.put("user", Account.getInstance().getUserName());
                    // Clicks are reported with code 1 to both the ad view and AdManager; shows use
                    // code 0.
                    splashAd.reportEvent(1, params);
                    AdManager.getInstance().reportLog(context, 1, params);
                    // Types 1 and 100 to 105 only store an intent for the host and then fall
                    // through to send 22. Type 2 dispatches at once and returns without sending
                    // 22. Any other type just sends 22.
                    switch (type) {
                        case 1:
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                            // Jump to the bookshelf activity
                            jumpIntent = new Intent(activity,ActivityBookShelf.class);
                            Bundle args = new Bundle();
                            args.putString("action", String.valueOf(type));
                            args.putString("data", data);
                            jumpIntent.putExtras(args);
                            Uri uriMark = Uri.parse("splash://welcome");
                            jumpIntent.setData(uriMark);
                            break;
                        case 2:
                            clickedAd = true;
                            handler.removeMessages(15);
                            Intent intent = new Intent();
                            Bundle args2 = new Bundle();
                            args2.putString("action", String.valueOf(type));
                            args2.putString("data", data);
                            // Start the bookshelf only on cold launch
                            boolean isWarmLaunch = APP.welcomeActivity instanceof ShowAdActivity;
                            boolean needStartBookShelf = !isWarmLaunch;
                            LOG.d("ad2 WelcomeAdView  onClickAd needStartBookShelf: "+ needStartBookShelf);
                            args2.putBoolean("needStartBookShelf", needStartBookShelf);
                            intent.putExtras(args2);
                            Uri uriMark2 = Uri.parse("splash://welcome");
                            intent.setData(uriMark2);
                            BookshelfUrlDispatcher.dispatchIntentUrl(activity, intent);
                            // Pending 22 is cancelled so the host does not act after this click
                            // has already navigated.
                            handler.removeMessages(22);

                            // Targets whose data names ClubPlayerActivity slide in from the
                            // bottom; all others slide in from the side.
                            if(data.contains("ClubPlayerActivity")){
                                Util.overridePendingTransition(activity, R.anim.push_bottom_in,R.anim.push_bottom_exit);
                            } else {
                                Util.overridePendingTransition(activity, R.anim.push_left_in,R.anim.push_left_out);
                            }
                            return;
                        default:
                            break;
                    }
                    // Removing before sending leaves exactly one pending 22, even if the countdown
                    // or close path queued one earlier.
                    handler.removeMessages(22);
                    handler.sendEmptyMessage(22);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * Advertisement display
             */
            @Override
            public void onShowAd(int showTime) {
                LOG.E("LOG","-------------------onShowAd-----------------");
                // Each call adds a new skip button, so a repeated onShowAd would stack buttons.
                showSkipButton(showTime);
                Map<String, String> params = DeviceInfor.getBaseParams(context.getApplicationContext());
                params.put("p1", Account.getInstance().getP1());
                params.put("user", Account.getInstance().getUserName());
                splashAd.reportEvent(0, params);
                // Update ad show time
                AdLaunchHelper.updateAdShowTime();
                // Only the AdManager report is guarded; a failure in reportEvent or in building
                // params propagates to the ad.
                try{
                    AdManager.getInstance().reportLog(context,0, params);
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        };
    }

    private void showSkipButton(int showTime) {
        // 9999999 means no countdown is shown
        boolean isShowCountDownTime = showTime >= 3000 && showTime != 9999999;
        LOG.I("LOG", "getShowTime:" + showTime);
        skipButton = new TextView(context);
        skipButton.setBackgroundResource(R.drawable.bg_welcome_countdown_background);
        skipButton.setTextColor(getResources().getColor(R.color.colorTextDark));
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setTextSize(12);
        skipButton.setText(isShowCountDownTime ? "跳过 " + (showTime / 1000) : "跳过");
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.E("LOG","mCountDownTextView clicked");
                // Closing sends 22 first; the timer is cancelled afterwards so it stops updating a
                // button that is being dismissed.
                closeAd();
                if(countDownTimer != null) {
                    countDownTimer.cancel();
                }
                BEvent.event("splash_click_skip");
            }
        });
        skipButton.setPadding(Util.dipToPixelRounded(IreaderApplication.getInstance(), 9),
                Util.dipToPixelRounded(IreaderApplication.getInstance(), 5),
                Util.dipToPixelRounded(IreaderApplication.getInstance(), 9),
                Util.dipToPixelRounded(IreaderApplication.getInstance(), 5));
        RelativeLayout.LayoutParams layoutParameter = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParameter.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParameter.topMargin = Util.dipToPixelRounded(IreaderApplication.getInstance(), COUNT_DOWN_MARGIN);
        layoutParameter.rightMargin = Util.dipToPixelRounded(IreaderApplication.getInstance(), COUNT_DOWN_MARGIN);
        addView(skipButton, layoutParameter);

        if(isShowCountDownTime) {
            // Ticks every 500 ms, and the label rounds up: 4300 ms left gives ceil(4.3) = 5.
            // onFinish only logs, so the end of the countdown does not close the ad; that relies
            // on the ad's onCloseAd or the skip button.
            countDownTimer = new CountDownTimer(showTime, 500) {

                @SuppressLint("SetTextI18n")
                @Override
                public void onTick(long millisUntilFinished) {
                    LOG.E("LOG","CountDownTimer onTick:"+millisUntilFinished);
                    skipButton.setText("跳过 " + (int) Math.ceil((millisUntilFinished / 1000f)));
                }

                @Override
                public void onFinish() {
                    LOG.E("LOG","CountDownTimer onFinish");
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Sends 22 without clearing any pending one, so a close after a click can queue it twice.
     */
    private void closeAd() {
        handler.sendEmptyMessage(22);
        LOG.E("LOG","onCloseAd");
    }
}
