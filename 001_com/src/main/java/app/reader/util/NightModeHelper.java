/*
 * Shows a one-time bottom bar that leads the user into reader settings, and tells whether the
 * current hour falls in night time. showNightModeSnackbar returns early when automatic night
 * switching is on or when a stored counter has reached its limit. Otherwise it adds a window over
 * the activity and schedules its removal after five seconds. The bar is also removed when its
 * action is tapped or the activity is destroyed. The delayed removal and the destroy callback
 * share one runnable, so each path can cancel the other.
 */
package app.reader.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Calendar;

public class NightModeHelper {
    public static final String SNACKBAR_KEY = "night_mode_snackbar_key";
    /**
     * Once the stored count reaches this value no more bars are shown; with 1 the bar appears at
     * most once.
     */
    public static final int MAX_SNACKBAR_SHOW_COUNT = 1;

    public static boolean enabled = true;

    public static void reset() {
    }

    public static void showNightModeSnackbar(final Activity activity) {
        if (activity == null || ConfigMgr.getInstance().getGeneralConfig().mAutoNightSwitch) {
            return;
        }
        int snackbarShowCount = SPHelperTemp.getInstance().getInt(SNACKBAR_KEY, 0);
        if (snackbarShowCount >= MAX_SNACKBAR_SHOW_COUNT) {
            return;
        }
        // The count is saved before the bar is built, so a later failure while adding the window
        // still uses up the showing.
        SPHelperTemp.getInstance().setInt(SNACKBAR_KEY, ++snackbarShowCount);

        final RelativeLayout mRootView = new RelativeLayout(APP.getAppContext());
        mRootView.setBackgroundColor(Color.GRAY);
        TextView snackbar_text = new TextView(APP.getAppContext());
        snackbar_text.setGravity(Gravity.CENTER);
        snackbar_text.setText(APP.getString(R.string.night_snackbar_message));
        snackbar_text.setTextSize(16);
        snackbar_text.setTextColor(activity.getResources().getColor(R.color.color_dark_text_primary));
        // The message sits at the left of a 50dp-high row with a 20dp left margin and is centred
        // vertically; the action text mirrors it on the right.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel(APP.getAppContext(), 50));
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addRule(RelativeLayout.CENTER_VERTICAL);
        rl.leftMargin = Util.dipToPixel(APP.getAppContext(), 20);
        mRootView.addView(snackbar_text, rl);

        TextView actionText = new TextView(APP.getAppContext());
        actionText.setGravity(Gravity.CENTER);
        actionText.setText(APP.getString(R.string.night_snackbar_action));
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        actionText.setTextColor(Color.BLUE);
        RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixel(APP.getAppContext(), 50));
        rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl1.addRule(RelativeLayout.CENTER_VERTICAL);
        rl1.rightMargin = Util.dipToPixel(APP.getAppContext(), 20);
        mRootView.addView(actionText, rl1);

        final WindowManager mWm = activity.getWindowManager();
        final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
        mParams.gravity = Gravity.BOTTOM;
        mParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.windowAnimations = R.style.autoNightAnim;
        mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // With FLAG_NOT_FOCUSABLE the bar does not take key focus, so key input keeps going to the
        // activity underneath while it is visible.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.alpha = 1f;
        mWm.addView(mRootView, mParams);

        // Removes the bar after five seconds on the application handler, or when the activity is
        // destroyed first; a bar that is already removed is left alone.
        final Runnable dismissRun = new Runnable() {
            @Override
            public void run() {
                if (mRootView.getParent() != null) {
                    mWm.removeView(mRootView);
                }
            }
        };
        IreaderApplication.getInstance().getHandler().postDelayed(dismissRun, 5000);
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // Lifecycle callbacks fire for every activity in the application, so only the
                // activity that showed the bar acts. It cancels the pending removal, removes the
                // bar at once if it is still attached, and unregisters itself.
                if (a == activity) {
                    IreaderApplication.getInstance().getHandler().removeCallbacks(dismissRun);
                    dismissRun.run();
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });

        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending removal is cancelled first so it cannot run afterwards. The
                // lifecycle callback stays registered, and on destroy its runnable finds no parent
                // and does nothing.
                IreaderApplication.getInstance().getHandler().removeCallbacks(dismissRun);
                mWm.removeView(mRootView);

                // Opens the reader settings screen with setting_type "default" and a push-left
                // transition.
                Intent intent = new Intent(activity, ActivityReaderSetting.class);
                intent.putExtra("setting_type", "default");
                activity.startActivity(intent);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    public static boolean isNightTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        LOG.I("isNightTime", "isNightTime hour:" + hour);

        // Night runs from 22:00 to 06:59. Hours 22 and 23 pass the first test, hours 0 to 6 pass
        // the second, and hours 7 to 21 fail both.
        return hour >= 22 || hour < 7;
    }
}
