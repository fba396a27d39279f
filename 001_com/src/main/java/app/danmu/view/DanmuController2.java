/*
 * Lays out a queue of danmu renderers that scroll one after another from the right edge of a
 * bounds rectangle to its left, driven by the elapsed-time clock of a DanmuAnimator. Each renderer
 * stores a cumulative end time. onUpdate turns elapsed time into x positions for the next two
 * unfinished renderers, moves finished ones to passedStuffs and restarts the clock after the last,
 * so the queue loops. Start, pause and restart requests run as Runnables via runOnUiThread. Three
 * synchronized lists share the state: all renderers, finished ones, and those being drawn.
 */
package app.danmu.view;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import danmuutil.DanmuUtil;

class DanmuController2 implements DanmuAnimator.AnimationCallback {

    /**
     * Bounds of the drawing area. draw translates by left and top, so renderers are positioned
     * relative to this rectangle.
     */
    private int left, top, right, bottom;
    private List<DanmuRenderer> danmuStuffs = Collections.synchronizedList(new ArrayList<DanmuRenderer>());//所有弹幕
    private List<DanmuRenderer> passedStuffs = Collections.synchronizedList(new ArrayList<DanmuRenderer>());//已经绘制完了的弹幕
    private List<DanmuRenderer> visibleStuffs = Collections.synchronizedList(new ArrayList<DanmuRenderer>());//正在绘制的弹幕
    /**
     * Source models, used only to skip a Danmu that was already added, with equality as Danmu
     * defines it.
     */
    private List<Danmu> danmus = Collections.synchronizedList(new ArrayList<Danmu>());
    private View view;
    /**
     * Pixels per millisecond. It stays 0 when duration is not positive, which makes onUpdate stop
     * the clock.
     */
    private float speed;
    private DanmuAnimator animator;
    private int pixelPerDp;

    DanmuController2(View view, long duration, long startDelay) {
        this.view = view;
        pixelPerDp = Util.dipToPixelRounded(APP.getAppContext(), 1);
        // At this speed a danmu covers 360 dp in duration ms. For example, duration 6000 at 3 px
        // per dp gives 360 / 6000 * 3 = 0.18 px/ms.
        if (duration > 0) {
            speed = 360.0F / duration * pixelPerDp;
        }
        animator = new DanmuAnimator(startDelay);
        // The callback is set up front. start and restart only install one when pause or reset has
        // cleared it.
        animator.setCallback(this);
        initTasks();
    }

    private void initTasks() {
        if (updateTask == null) {
            updateTask = new Runnable() {
                public void run() {
                    // Runs the clock only when there are renderers and a view, and the view
                    // reports danmu as visible; otherwise the clock is paused. The view must be a
                    // ZoomImageView here or the cast throws.
                    if (danmuStuffs != null && danmuStuffs.size() != 0 && view != null &&
                            (((ZoomImageView) view).isDanmuVisible())) {
                        animator.start(DanmuController2.this);
                    } else {
                        animator.pause();
                    }
                }
            };
        }

        if (stopTask == null) {
            stopTask = new Runnable() {
                public void run() {
                    animator.pause();
                }
            };
        }

        if (restartTask == null) {
            restartTask = new Runnable() {
                public void run() {
                    // reset clears the callback first, so restart installs this controller again.
                    animator.reset();
                    animator.restart(DanmuController2.this);
                }
            };
        }
        if (clearTask == null) {
            clearTask = new Runnable() {
                @Override
                public void run() {
                    animator.reset();
                    refreshView();
                }
            };
        }
    }

    private Runnable updateTask, stopTask, restartTask,clearTask;

    public void setView(View view) {
        this.view = view;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        // Only a width change counts as a layout change. A change in height or position just
        // requests an update.
        boolean isLayoutChanged = getWidth() != (right - left);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        if (isLayoutChanged) {
            updateTimes(isLayoutChanged);
            // Positions depend on width, so a running or paused queue loses its progress and
            // replays from the first renderer.
            if (animator != null && (animator.isRunning() || animator.isPaused())) {
                passedStuffs.clear();
                visibleStuffs.clear();
                postRestart();
            } else {
                requestUpdate();
            }
        } else {
            requestUpdate();
        }
    }

    public void requestUpdate() {
        IreaderApplication.getInstance().runOnUiThread(updateTask);
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    public void postStop() {
        IreaderApplication.getInstance().runOnUiThread(stopTask);
    }

    public void postRestart() {
        IreaderApplication.getInstance().runOnUiThread(restartTask);
    }

    void clear() {
        if (danmuStuffs.size() != 0) {
            danmuStuffs.clear();
            visibleStuffs.clear();
            passedStuffs.clear();
            danmus.clear();
            // The clear task resets the clock and asks the view to redraw, which now shows nothing
            // because the visible list is empty.
            IreaderApplication.getInstance().runOnUiThread(clearTask);
        }
        //如果这些操作放在前面的下面的if里面，因为arrays都 = 0，就不会进行下面的操作
        Handler mainHanler = IreaderApplication.getInstance().getHandler();
        if (mainHanler != null) {
            mainHanler.removeCallbacks(updateTask);
            mainHanler.removeCallbacks(stopTask);
            mainHanler.removeCallbacks(restartTask);
            mainHanler.removeCallbacks(clearTask);
        }
    }

    List<DanmuRenderer> getDanmuStuffs() {
        return danmuStuffs;
    }

    void addDanmu(Danmu danmu) {
        if (danmu != null) {
            // Appends at the end of the queue. insertDanmu then fills in the end time of any
            // renderer whose time is unset.
            insertDanmu(danmuStuffs.size(), danmu);
        }
    }

    private void insertDanmu(int index, Danmu danmu) {
        if (danmu != null) {
            // A duplicate Danmu is ignored. The renderer is measured before its time is computed,
            // because the timing uses its width.
            if (!danmus.contains(danmu)) {
                danmus.add(danmu);
                DanmuRenderer danmuStuff = new DanmuRenderer(danmu);
                danmuStuff.measure();
                // An index past the end falls back to appending.
                if (index <= danmuStuffs.size()) {
                    danmuStuffs.add(index, danmuStuff);
                } else {
                    danmuStuffs.add(danmuStuff);
                }
                // With no layout change, this recomputes only renderers whose time is unset or
                // equal to their predecessor's.
                updateTimes(false);
            }
        }
    }

    void appendDanmu(Danmu danmu) {
        if (danmu != null) {
            if (!danmus.contains(danmu)) {
                danmus.add(danmu);
                DanmuRenderer danmuStuff = new DanmuRenderer(danmu);
                danmuStuff.measure();
                // Places the new renderer right after those already passed or on screen, so it is
                // the next to enter. For example, with 3 passed and 2 visible it goes to index 5.
                // Its time is computed when onUpdate reaches it.
                int index = passedStuffs.size() + visibleStuffs.size();
                danmuStuffs.add(index, danmuStuff);
            }
            requestUpdate();
        }
    }

    public void draw(Canvas canvas) {
        int size = visibleStuffs == null ? 0 : visibleStuffs.size();
        if (size>0) {
            canvas.save();
            canvas.translate(getLeft(), getTop());
            for (int i = 0; i < size; i++) {
                DanmuRenderer danmuStuff = visibleStuffs.get(i);
                danmuStuff.draw(canvas);
            }
            canvas.restore();
        }
    }

    @Override
    public void onFractionChanged(float fraction) {

    }

    @Override
    public void onFractionReset(float fraction) {

    }

    public void setVisibility(int visibility) {
        // Visibility is pushed to every list. A renderer found in more than one list just gets the
        // same value again.
        for(int i= 0; i < (danmuStuffs == null ? 0 : danmuStuffs.size()); i ++) {
            DanmuRenderer danmuStuff = danmuStuffs.get(i);
            danmuStuff.setVisibility(visibility);
        }
        for(int i= 0; i < (passedStuffs == null ? 0 : passedStuffs.size()); i ++) {
            DanmuRenderer danmuStuff = passedStuffs.get(i);
            danmuStuff.setVisibility(visibility);
        }
        for(int i= 0; i < (visibleStuffs == null ? 0 : visibleStuffs.size()); i ++) {
            DanmuRenderer danmuStuff = visibleStuffs.get(i);
            danmuStuff.setVisibility(visibility);
        }
    }

    @Override
    public void onUpdate(long duration) {
        // When there is no speed, no width or an empty queue, nothing moves and the clock is
        // paused through the UI thread.
        if (speed <= 0 || getWidth() <= 0 || danmuStuffs.size() == 0) {
            LOG.I("onUpdate"," return (getWidth() <= 0)" + (getWidth() <= 0) + " size: "+danmuStuffs.size());
            postStop();
            return;
        }

        int start = 0;
        if (passedStuffs == null) {
            start = 0;
        } else {
            start = passedStuffs.size();
        }
        // The window starts at the count of passed renderers and covers at most two of them: the
        // current one and the one after it.
        int end = Math.min(start + 2, danmuStuffs.size());
        for (int i = start; i < end; i++) {
            DanmuRenderer danmuStuff = danmuStuffs.get(i);
            if (!visibleStuffs.contains(danmuStuff)) {
                visibleStuffs.add(danmuStuff);
            }
            if (danmuStuff != null) {
                // Each renderer starts when its predecessor's end time is reached, so its own run
                // is timed from that point. For example, a width of 1080 at 0.18 px/ms gives
                // renderer 0 an end of 6000 ms and renderer 1 an end of 12000 ms.
                updateStuffTime(i == 0 ? 0 : danmuStuffs.get(i - 1).getDuration(), danmuStuff, false);
                long visibleDuration = (i == 0 ? duration : Math.max(duration - danmuStuffs.get(i - 1).getDuration(), 0));
                float distance = visibleDuration * speed;
                // x moves left from the right edge as time grows. At 7000 ms renderer 0 is at 1080
                // - 7000 * 0.18 = -180, and renderer 1, 1000 ms into its run, is at 1080 - 180 =
                // 900.
                int left = (int) (getWidth() - distance);
                danmuStuff.setPosition(left, 0);
                // Once a renderer is fully off the left edge it moves from visible to passed,
                // which shifts the window forward by one on the next frame.
                if (danmuStuff.getRight() <= 0 && !passedStuffs.contains(danmuStuff)) {
                    passedStuffs.add(danmuStuff);
                    visibleStuffs.remove(danmuStuff);
                    // After the last renderer leaves, the passed list is emptied and the clock
                    // restarts at zero, so the whole queue scrolls again.
                    if (i == danmuStuffs.size() - 1) {
                        passedStuffs.clear();
                        animator.restart(this);
                    }
                }
            }
        }
        refreshView();
    }

    private void refreshView() {
        if (view instanceof ZoomImageView) {
            ((ZoomImageView) view).invalidateDanmu();
        }
    }

    private void updateTimes(boolean isLayoutChanged) {
        // Each call passes the predecessor's end time, so end times add up along the queue.
        for (int i = 0; i < danmuStuffs.size(); i++) {
            if (danmuStuffs.get(i) != null) {
                updateStuffTime(i == 0 ? 0 : danmuStuffs.get(i - 1).getDuration(), danmuStuffs.get(i), isLayoutChanged);
            }
        }
    }

    private void updateStuffTime(long preDuration, DanmuRenderer danmuStuff, boolean isLayoutChnaged) {
        // An existing time is kept unless it is unset, equal to the predecessor's end, or the
        // width changed.
        if (danmuStuff != null && (danmuStuff.getDuration() == 0 || danmuStuff.getDuration() == preDuration || isLayoutChnaged)) {
            long currDuration;
            // A renderer at least as wide as the area runs until its left edge has moved its own
            // width plus DanmuUtil.spacing, so width w takes (w + spacing) / speed. A narrower one
            // needs only the area width, for example 1080 / 0.18 = 6000 ms.
            if (danmuStuff.getWidth() >= getWidth()) {
                currDuration = (long) ((getWidth() * 1.00f) / speed + (danmuStuff.getWidth() + DanmuUtil.spacing - getWidth()) * 1.00f / speed);
            } else {
                currDuration = (long) ((getWidth() * 1.00f) / speed);
            }
            // Stored as an absolute end time on the shared clock, not as a span.
            danmuStuff.setDuration(currDuration + preDuration);
        }
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public int getHeight() {
        return bottom - top;
    }

    public int getWidth() {
        return right - left;
    }
}
