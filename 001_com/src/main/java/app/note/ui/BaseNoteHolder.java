/*
 * Generic RecyclerView row holder that keeps the context, the row view, the last bound position
 * and a page-action listener, and gives subclasses hooks for view lookup, binding, recycling and
 * theming.
 */
package app.note.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.listener.PageActionListener;

public class BaseNoteHolder<T> extends RecyclerView.ViewHolder {

    protected int position;
    protected Context context;
    protected View itemView;
    protected PageActionListener listener;

    public BaseNoteHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;
        // initView runs inside this constructor, before any subclass constructor body, so subclass
        // fields assigned after super or this calls are still unset while it runs.
        initView(itemView);
    }

    protected void initView(View itemView) {

    }

    public void bind(T item, int position) {
        this.position = position;
    }

    public void recycle() {

    }

    protected void applyTheme() {

    }

    public void setListener(PageActionListener listener) {
        this.listener = listener;
    }
}
