/*
 * Binds one in-progress download row: title and book name, a status line, a tail progress view
 * whose state follows the download status, and click handlers that forward to a DownloadCallback.
 * bind stores the item in data, which DownloadingAdapter.refreshItem compares to find the row. It
 * then sets text, tail state and clicks, in that order. For non-chapter items that are
 * downloading, the status line animates the size from the last shown value to the new one. Other
 * states cancel any running animation and show a fixed string.
 */
package com.torbedor.iReader.batch.adapter;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import app.download2.DownloadCallback;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.DownloadingStatusView;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

public class DownloadingViewHolder extends RecyclerView.ViewHolder {
    public static final String TAG = DownloadingViewHolder.class.getSimpleName();

    private TextView titleView;
    private TextView bookNameView;
    private TextView statusView;
    private TextView pauseHintView;
    private ImageView clearIcon;
    private DownloadingStatusView progressView;
    private View rootView;
    private View divider;
    public  DownloadData data;
    private DownloadCallback listener;
    private ValueAnimator animator;
    /**
     * Size at which the last animation was aimed; it survives rebinding, so the next animation on
     * this holder starts from it.
     */
    private long lastProgress;
    private static final int ANIMATION_DURATION = 2000;

    public DownloadingViewHolder(View view) {
        super(view);
        rootView = view;
        this.titleView = (TextView) view.findViewById(R.id.tv_download_title);
        this.bookNameView = (TextView) view.findViewById(R.id.tv_download_book_name);
        this.statusView = (TextView) view.findViewById(R.id.tv_download_status);
        this.pauseHintView = (TextView) view.findViewById(R.id.tv_download_status_pause_hint);
        this.clearIcon = (ImageView) view.findViewById(R.id.iv_download_clear);
        this.progressView = (DownloadingStatusView) view.findViewById(R.id.iv_tail);
        this.divider = view.findViewById(R.id.download_divider);
    }

    public void bind(DownloadData item, DownloadingViewHolder holder) {
        this.data = item;
        bindText(item);
        bindTailState(item);
        bindClicks(item, holder);

    }

    public void setListener(DownloadCallback listener) {
        this.listener = listener;
    }

    /**
     * Each handler captures the item bound now, and the listener must be set before any click
     * arrives. The row and the progress view both call onDownloadFinished, while the clear icon
     * calls onDownloadFailed.
     */
    private void bindClicks(DownloadData item, DownloadingViewHolder holder) {

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadFinished(item);
            }
        });

        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadFinished(item);
            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadFailed(item);
            }
        });
    }

    private void bindText(DownloadData item) {
        if (item != null) {
            // ChapterBean titles may wrap to two lines and other titles stay on one, both ending
            // in an ellipsis.
            titleView.setText(item.getChapterName());
            if (item instanceof ChapterBean) {
                titleView.setMaxLines(2);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                titleView.setMaxLines(1);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (!TextUtils.isEmpty(item.getBookName())) {
                bookNameView.setVisibility(View.VISIBLE);
                bookNameView.setText(item.getBookName());
            } else {
                bookNameView.setVisibility(View.GONE);
            }
            // Colour and hint are reset on every bind because status 8 turns the text red and the
            // cases below show the hint only when needed; a recycled row would otherwise keep
            // them.
            statusView.setTextColor(0x59222222);
            pauseHintView.setVisibility(View.GONE);
            switch (item.downloadStatus) {
                // For statuses -2 and 1, chapters show the progress string from the batch manager
                // and reveal the hint only when that string is non-empty.
                case -2:
                case 1:
                    if (item instanceof ChapterBean) {
                        String progress = BatchDownloaderManager
                                .instance()
                                .getDownloadProgress(((ChapterBean) item).mBookId, item.getChapterId());
                        statusView.setText(progress);
                        pauseHintView.setVisibility(StringUtil.isEmpty(progress) ? View.GONE : View.VISIBLE);
                    } else {
                        // The size animates only when the total is positive and not below the
                        // current size; if the current size exceeds the total, the status text
                        // keeps its previous value.
                        DOWNLOAD_INFO down = CartoonDownloadManager.getInstance().getDownloadInfo(item.getBookId(), item.getChapterId());
                        if (down != null && down.fileTotalSize > 0) {
                            if (down.fileTotalSize >= down.fileCurrSize) {
                                pauseHintView.setVisibility(View.GONE);
                                // animateProgress is told the download is active only when the
                                // info's own status is 1.
                                animateProgress(statusView, down.fileCurrSize, down.fileTotalSize, down.downloadStatus == 1);
                            }
                        } else {
                            pauseHintView.setVisibility(View.GONE);
                        }
                    }
                    break;
                // Status 0 and 2 show the pause text, 3 the queueing text, -1 the error text and 8
                // the purchase text in red, each after cancelling the size animation. Status 4
                // only cancels it, and unknown statuses leave the text from the previous bind.
                case 0:
                case 2:
                    cancelAnimator();
                    String str = PluginRely.getAppContext().getResources().getString(R.string.download_state_pause);
                    statusView.setText(str);
                    break;
                case 3:
                    cancelAnimator();
                    String quene = PluginRely.getAppContext().getResources().getString(R.string.download_state_quenueing);
                    statusView.setText(quene);
                    break;
                case -1: //下载失败
                    cancelAnimator();
                    String error = PluginRely.getAppContext().getResources().getString(R.string.download_state_error);
                    statusView.setText(error);
                    break;
                case 8: //章节未购买
                    cancelAnimator();
                    String needBuy = PluginRely.getAppContext().getResources().getString(R.string.download_state_needs_buy);
                    statusView.setTextColor(0xFFE8554D);
                    statusView.setText(needBuy);
                    break;
                case 4:
                    cancelAnimator();
                    break;
                default:
                    break;
            }
        }
    }

    private void cancelAnimator() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator = null;
        }
    }

    /**
     * A new animation starts when none is running or when the download is not active; while an
     * active download is animating, updates are skipped. Example: with lastProgress 0, a size of
     * 500 animates 0 to 500 over 2000 ms. An update of 800 arriving during that run is skipped,
     * and a later update of 1200 animates 500 to 1200.
     */
    private void animateProgress(final TextView textView, final long fileCurrSize, final long fileTotalSize, boolean status) {
        if ((animator == null || !animator.isRunning()) || !status) {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
                animator = null;
            }

            // Both ends are boxed as Long to match what LongEvaluator casts them to.
            animator = ValueAnimator.ofObject(new LongEvaluator(), lastProgress, fileCurrSize);

            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    long v = (long) animation.getAnimatedValue();
                    // Shows the animated size over the total, followed by a fixed hint.
                    textView.setText(Util.fastFileSizeToM(v) + "/" + Util.fastFileSizeToM(fileTotalSize)+"  点击暂停");
                }
            });
            animator.start();
            // Recorded at start rather than at the end, so a cancelled animation still hands its
            // target size to the next one.
            lastProgress = fileCurrSize;
        }
    }


    /**
     * Maps download status to the tail view state: -2, 1 and 4 give 1; -1 gives 4; 0, 2 and 8 give
     * 2; 3 gives 3; any other status gives 0.
     */
    private void bindTailState(DownloadData item) {
        if (item != null) {
            int state = 0;
            switch (item.downloadStatus) {
                case -2:
                case 1:
                    state = 1;
                    break;
                case -1:
                    state = 4;
                    break;
                case 0:
                case 2:
                case 8:
                    state = 2;
                    break;
                case 3:
                    state = 3;
                    break;
                case 4:
                    state = 1;
                    break;
                default:
                    break;
            }
            progressView.setState(state);
        }
    }

    private static class LongEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return evaluateLong(fraction, (Long) startValue, (Long) endValue);
        }

        /**
         * Linear interpolation truncated toward zero: start 100, end 300 and fraction 0.25 give
         * 100 + 200 × 0.25 = 150. The difference is multiplied as a float, so very large sizes are
         * rounded.
         */
        public Long evaluateLong(float fraction, Long startValue, Long endValue) {
            return (long) (startValue + (endValue - startValue) * fraction);
        }
    }
}
