/*
 * Builds a bottom sheet of bookshelf actions (share, sort, add-window) once in the constructor and
 * keeps it for reuse. Each action view carries an integer tag that the BottomClickListener
 * receives with the clicked view, and every tap closes the sheet. Each call to show() first
 * refreshes the enabled state of share and add-window from BookshelfItemManager, and the sort
 * label from the read config.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.ui.ShelfGrid.BottomClickListener;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

/**
 * 书架 更多 布局 辅助
 */
public class BookshelfMoreHelper {

    private Context context;
    private BottomClickListener listener;
    private ZYDialog dialog;
    private View contentView ;


    private View shareItem ;
    private ImageView shareIcon ;
    private TextView shareText ;

    private View sortItem ;
    private TextView sortTypeText ;

    private View addWindowItem ;
    private ImageView addWindowIcon ;
    private TextView addWindowText ;


    /**
     * A tap forwards the clicked view, whose tag carries the action code, and then closes the
     * sheet. The listener drops quick repeated taps; a second check here would drop the tap itself
     * whenever the clock ticked between the two.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onClick(v);
            }
            dismiss();
        }
    };


    public BookshelfMoreHelper(Context context, BottomClickListener listener) {
        this.context = context;
        this.listener = listener;
        initViews();
        createDialog();
    }


    private void initViews() {
        // The null check keeps the content from being inflated twice if initViews runs again.
        if(contentView == null){
            contentView = LayoutInflater.from(context).inflate(R.layout.bookshelf_bottom_more_content, null);
        }

        this.shareItem = contentView.findViewById(R.id.more_share);
        this.sortItem = contentView.findViewById(R.id.more_shelf_sort);
        this.addWindowItem = contentView.findViewById(R.id.more_add_window);

        this.sortTypeText = (TextView) contentView.findViewById(R.id.more_shelf_sort_type);


        this.shareIcon = (ImageView) contentView.findViewById(R.id.more_share_image);
        this.shareText = (TextView) contentView.findViewById(R.id.more_share_text);

        // The tag is the only thing that tells the three items apart inside the shared click
        // listener.
        this.shareItem.setTag(Integer.valueOf(4));
        this.sortItem.setTag(Integer.valueOf(12));
        this.addWindowItem.setTag(Integer.valueOf(11));


        this.addWindowIcon = (ImageView) contentView.findViewById(R.id.more_add_window_image);
        this.addWindowText = (TextView) contentView.findViewById(R.id.more_add_window_text);

        this.shareItem.setOnClickListener(menuClickListener);
        this.sortItem.setOnClickListener(menuClickListener);
        this.addWindowItem.setOnClickListener(menuClickListener);
    }


    /**
     * 更新分享按钮 是否可点击
     */
    private void updateShareState() {
        int size = BookshelfItemManager.getInstance().getBookCount();
        boolean isOnlyVoiceAndLocal = BookshelfItemManager.getInstance().isAllSelectable();
        // Share is enabled only when the count is exactly 1 and isAllSelectable is false; a count
        // of 0 or 2 disables it.
        this.shareItem.setEnabled(!isOnlyVoiceAndLocal && size == 1);
        // Icon and text both follow isEnabled, so a disabled item is dimmed to 0.35 alpha
        // throughout and an enabled one shows at full alpha.
        shareIcon.setAlpha(shareItem.isEnabled() ? 1.0f : 0.35f);
        shareText.setAlpha(!shareItem.isEnabled() ? 0.35f : 1.0f);
    }

    /**
     * 更新  桌边窗按钮 是否可点击
     */
    private void updateAddWindowState() {
        int size = BookshelfItemManager.getInstance().getBookCount();
        // Add-window needs exactly one book and ignores isAllSelectable.
        this.addWindowItem.setEnabled(size == 1);
        addWindowIcon.setAlpha(addWindowItem.isEnabled() ? 1.0f : 0.35f);
        addWindowText.setAlpha(!addWindowItem.isEnabled() ? 0.35f : 1.0f);
    }

    private void createDialog() {
        if (dialog == null) {
            dialog = ZYDialog.newDialog(context)
                    .setContent(contentView)
                    .setGravity(Gravity.BOTTOM).create();
        }
    }


    private void updateSortText(){
        if(this.sortTypeText != null){
            // Modes 1 to 4 each pick their own label. Any other value falls back to the by-time
            // label, the same as mode 3.
            int mode = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
            switch (mode) {
                case 1:
                    this.sortTypeText.setText(R.string.bookshelf_sort_by_name);
                    break;
                case 2:
                    this.sortTypeText.setText(R.string.bookshelf_sort_by_folder);
                    break;
                case 3:
                    this.sortTypeText.setText(R.string.bookshelf_sort_by_time);
                    break;
                case 4:
                    this.sortTypeText.setText(R.string.bookshelf_sort_by_local);
                    break;
                default:
                    this.sortTypeText.setText(R.string.bookshelf_sort_by_time);
                    break;
            }
        }
    }


    /**
     * States are recomputed on every call, so the sheet reflects the shelf as it opens. A sheet
     * that is already showing is refreshed but not shown again.
     */
    public void show(){
        updateShareState();
        updateAddWindowState();
        updateSortText();
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }

    }

    public void dismiss(){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }


    //设置当前书员排列样式
    public void setCurSort(String curSort){
        // Null or empty text leaves the current label. The next show() rewrites the label from the
        // config in any case.
        if(!TextUtils.isEmpty(curSort)){
            if(this.sortTypeText != null){
                this.sortTypeText.setText(curSort);
            }
        }
    }


}
