/*
 * Groups the callback interfaces that connect the shelf grid, open folders, dragging and menus. It
 * holds no state and no code; each interface is implemented by whichever object listens for that
 * event.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.bookshelf.item.ShelfBook;

/**
 * 书架网格、文件夹、拖动与菜单之间的回调
 */
public class ShelfGrid {

    /** 网格适配器：拖动时隐藏的位置 */
    public interface ShelfAdapter {
        void setHiddenPosition(int position);

        int getHiddenPosition();
    }

    /** 点击文件夹上的“全选” */
    public interface FolderSelectListener {
        void selectFolderBooks(String folderName);
    }

    public interface LongClickListener {
        void onLongClick(BookImageView view, int whichClick);

        void onLongClickEnd(BookImageView view, int whichClick);
    }

    /** 书架数据变化 */
    public interface NotifyListener {
        void onNotify();
    }

    /** 打开文件夹 */
    public interface FolderItemClickListener {
        void onFolderClick(String folderName);
    }

    /** 把书从文件夹拖回书架 */
    public interface DragToGridShelfListener {
        /**
         * Hands over both the book and the floating drag view that shows it.
         */
        void onDragToGridShelf(ShelfBook holder, BookDragView bookView);
    }

    public interface ShadowAreaClickListener {
        void onShadowAreaClick(View v);
    }

    public interface BottomClickListener {
        void onClick(View v);
    }

    /** 以下为动画、拖动状态的回调 */
    public interface FolderDismissListener {
        /**
         * These listeners take only an int status whose values are chosen by the calling animation
         * or drag code; nothing here fixes their meaning.
         */
        void onStatusChanged(int status);
    }

    public interface BgAnimationListener {
        void onStatusChanged(int status);
    }

    public interface StartViewVisibleListener {
        void onStatusChanged(int status);
    }

    public interface TransAnimationListener {
        void onStatusChanged(int status);
    }

    public interface DragViewVisibleListener {
        void onStatusChanged(int status);
    }

    public interface DragAnimationListener {
        /**
         * Passes animType and animOrder on as the dragging code supplies them, alongside the
         * status.
         */
        void onDragAnimation(int status, int animType, int animOrder);
    }

    public interface DragOnBookFolderListener {
        void onDragOnBookFolder(int status, MotionEvent event);
    }

    public interface DragOnBookShelfListener {
        void onDragOnBookShelf(int status, MotionEvent event);
    }

    public interface DragToGridListener {
        /**
         * Also carries the last y position and the time of the last event seen during the drag.
         */
        void onDragToGrid(int status, MotionEvent event, float lastY, long lastEventTime);
    }

    public interface RecycleFolderListener {
        void onRecycle();
    }
}
