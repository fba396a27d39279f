/*
 * Shows one note page as a zoomable background bitmap in a RecyclerView row, with a progress bar
 * while it loads and a failure layout if loading fails. bind tags the image view with the page,
 * asks the presenter to load that page's bitmap, and passes in loadListener. The listener compares
 * the tagged page's number with the loaded page's number, so a late result for a page this row no
 * longer shows does not replace the current image. The image view's tag is the only state shared
 * between bind and the listener.
 */
package app.notes.ui;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import notebook.NotePageBitmapLoader;
import notebook.NotePageBitmapUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.handwrite.widget.LinearLayoutGestureDetector;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.presenter.NotePresenter;

public class NoteImageViewHolder extends RecyclerView.ViewHolder {

    private NotePresenter presenter;

    private ZoomImageView imageView;

    private LinearLayoutGestureDetector failLayout;

    private MaterialProgressBar progressBar;

    public NoteImageViewHolder(final View itemView, NotePresenter presenter) {
        super(itemView);
        this.presenter = presenter;
        imageView = (ZoomImageView) itemView.findViewById(R.id.img);
        failLayout = (LinearLayoutGestureDetector) itemView.findViewById(R.id.fail_layout);
        progressBar = (MaterialProgressBar) itemView.findViewById(R.id.progress);
    }

    /**
     * One listener serves every load this holder starts. Any task id other than the success id
     * shows the failure layout, but only for the page the row still shows; a null page on failure
     * changes nothing.
     */
    private NotePageBitmapLoader.LoadListener loadListener = new NotePageBitmapLoader.LoadListener() {
        @Override
        public void onResult(int taskId, NotePage notePage) {
            // 110202: background loaded successfully
            if (taskId == 110202) {
                NotePage nowPage = (NotePage) imageView.getTag();
                if (nowPage.mPageNum == notePage.mPageNum) {  //判断已经缓存过来的页码是不是当前页码
                    NotePage.PicInfo pic = notePage.getBackground();
                    Bitmap bitmap = pic.bitmap;
                    imageView.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                }
                // These visibility changes run even when the page numbers differ, so a result for
                // another page still reveals the image view and hides the failure layout.
                imageView.setVisibility(View.VISIBLE);
                failLayout.setVisibility(View.GONE);
            } else {
                NotePage nowPage = (NotePage) imageView.getTag();
                if (notePage != null && nowPage.mPageNum == notePage.mPageNum) {
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                    failLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * The previous page's pending load is cancelled first, then its bitmap is recycled and its
     * background cleared, so nothing can draw the old bitmap after this point.
     */
    public void bind(NotePage data, int position) {
        Object tag = imageView.getTag();
        if (tag != null) {
            NotePage prePage = (NotePage) tag;
            presenter.cancelPageLoad(prePage);
            Bitmap bitmap = imageView.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
            prePage.setBackground(null);
            imageView.setTag(null);
        }
        // The new page becomes the tag that loadListener checks results against.
        imageView.setTag(data);

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // In the alternate turn type the row is scaled to the screen width and keeps the page's
        // aspect ratio. For example, a 1080-pixel display and a 540x800 page give a rate of 2.0
        // and a 1080x1600 row; any other turn type makes the row fill its parent.
        if (NotePageBitmapUtils.getPageTurnType() == NotePageBitmapUtils.TURN_TYPE_ALT) {
            double rate = (double) DeviceInfor.DisplayWidth(APP.getAppContext()) / data.getWidth();
            params.width = (int) (data.getWidth() * rate);
            params.height = (int) (data.getHeight() * rate);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        itemView.setLayoutParams(params);

        // The image is cleared and the progress bar shown before the load starts, so the row shows
        // a spinner rather than stale content until loadListener answers.
        imageView.setImageBitmap(null);
        progressBar.setVisibility(View.VISIBLE);
        presenter.loadPageBitmap(data, loadListener);
    }
}
