package message.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbedor.iReader.message.data.BaseHolderBean;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.util.List;

/**
 * Base for message list rows. V is the row view, P the presenter and T the bound data type.
 * Subclasses override only the hooks they need, since every hook here is a no-op.
 */
public class BaseMessageHolder<V extends View, P extends BasePresenter, T extends BaseHolderBean> extends RecyclerView.ViewHolder {
    protected V    view;
    protected P    presenter;

    public BaseMessageHolder(V itemView, P presenter) {
        super(itemView);
        this.view = itemView;
        this.presenter = presenter;
        // Called from the constructor, before any subclass field initializers run, so overrides
        // must not rely on subclass fields.
        initView(itemView);
    }

    public void initView(V view) {}

    public void bind(T data, int position) {}

    public void bindWithPayloads(T data, int position, List<Object> payloads) {}

    public void recycle() {}
}
