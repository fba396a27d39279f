/*
 * Prepares an Activity for swipe-back. initSwipeLayout clears the window background and builds a
 * GuestureLayout, and the other instance methods delegate to that layout, so initSwipeLayout must
 * run before scrollToFinish or setNightView. The static converters switch an Activity into and out
 * of translucent mode by calling non-public Activity methods through reflection, caching each
 * Method in a static field after the first lookup. Both do nothing below SDK 19 and print, not
 * rethrow, any failure.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;

import com.torbedor.iReader.app.IreaderApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SwipeBackActivityHelper {
    private Activity activity;
    private GuestureLayout guestureLayout;


    public SwipeBackActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * A fully transparent window background lets whatever lies behind the activity show through
     * while the content is being slid away.
     */
    public void initSwipeLayout() {
        //把底下的黑色去掉
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        try {
            activity.getWindow().getDecorView().setBackgroundDrawable(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The layout is built on the application context, not on the activity.
        guestureLayout = new GuestureLayout(IreaderApplication.getInstance().getAppContext());
        guestureLayout.addSlideListener(new GuestureLayout.SwipeStateListener() {
            @Override
            public void onDragStateChanged(int state, float scrollPercent) {

            }

            @Override
            public void onEdgeSelected(int edgeFlag) {
            }

            @Override
            public void onThresholdReached() {

            }
        });
    }

    public void convertToTranslucent() {
        convertActivityToTranslucent(activity);
    }

    /**
     * Looked up once and shared by all activities; a failed lookup leaves it null, so every later
     * call tries the lookup again.
     */
    private static Method convertToTranslucentMethod;
    @SuppressLint("NewApi")
    public static void convertActivityToTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= 19) {
            if (null == convertToTranslucentMethod) {
                try {
                    // Finds the nested listener type by name because it is not public; if several
                    // names match, the last one wins.
                    Class<?>[] classes = Activity.class.getDeclaredClasses();//获取内部类
                    Class<?> translucentConversionListenerClazz = null;
                    //遍历
                    for (Class clazz : classes) {
                        if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                            translucentConversionListenerClazz = clazz;
                        }
                    }
                    // The method's parameter list differs by SDK: below 21 it takes only the
                    // listener, from 21 it also takes an ActivityOptions.
                    if (Build.VERSION.SDK_INT < 21) {
                        convertToTranslucentMethod = Activity.class.getDeclaredMethod("convertToTranslucent",translucentConversionListenerClazz);
                        convertToTranslucentMethod.setAccessible(true);
                    } else {
                        convertToTranslucentMethod = Activity.class.getDeclaredMethod("convertToTranslucent",translucentConversionListenerClazz, ActivityOptions.class);
                        convertToTranslucentMethod.setAccessible(true);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            try {
                // The argument count must match the signature chosen above: one null listener on
                // SDK 19, and a null listener plus null options from SDK 20 upward.
                if (Build.VERSION.SDK_INT == 19) {
                    convertToTranslucentMethod.invoke(activity, new Object[] {null});
                } else {
                    convertToTranslucentMethod.invoke(activity, null, null);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    private static Method convertFromTranslucentMethod;

    public void convertFromTranslucent() {
        convertActivityFromTranslucent(activity);
    }

    @SuppressLint("NewApi")
    public static void convertActivityFromTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= 19) {
            // Unlike the lookup for convertToTranslucent, a failure here is not printed; it
            // surfaces only when invoke throws on the null field and is printed there.
            if (null == convertFromTranslucentMethod) {
                try {
                    convertFromTranslucentMethod =
                            Activity.class.getDeclaredMethod("convertFromTranslucent");
                    convertFromTranslucentMethod.setAccessible(true);
                } catch (Throwable t) {
                }
            }
            try {
                convertFromTranslucentMethod.invoke(activity);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

        }
    }

    public void scrollToFinish() {
        guestureLayout.slideContentOut();
    }

    public void setNightView(View view, int actionBarheight) {
        guestureLayout.setNightView(view, actionBarheight);
    }

    /**
     * Returns null until initSwipeLayout has created the layout, instead of throwing.
     */
    public View findViewById(int res) {
        View v = null;
        if (guestureLayout != null) {
            v = guestureLayout.findViewById(res);
        }
        return v;
    }

    public GuestureLayout getGuestureLayout() {
        return guestureLayout;
    }
}
