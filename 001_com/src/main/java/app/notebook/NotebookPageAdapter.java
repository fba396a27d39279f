/*
 * Feeds a list of NotePage objects into a RecyclerView. Each page gets one NoteImageViewHolder,
 * built from the notebook_item layout and given the shared NotePresenter. The RecyclerView
 * callbacks delegate to createHolder and bindHolder, so every holder this adapter binds is one it
 * created. setPages keeps the caller's list reference and does not notify the view of the change.
 */
package app.notebook;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.ui.presenter.NotePresenter;
import app.notes.ui.NoteImageViewHolder;

import java.util.List;

public class NotebookPageAdapter extends RecyclerView.Adapter {

  private Context context;
  private NotePresenter presenter;
  private List<NotePage> pages;

  public NotebookPageAdapter(Context context, NotePresenter presenter) {
    this.context = context;
    this.presenter = presenter;
  }

  public void setPages(List<NotePage> notes) {
    this.pages = notes;
  }

  public NoteImageViewHolder createHolder(ViewGroup parent,  int viewType) {
    // Passing parent with attachToRoot false gives the row its layout params and leaves attaching
    // the view to the RecyclerView.
    View layout = LayoutInflater.from(context).inflate(R.layout.notebook_item, parent, false);
    return new NoteImageViewHolder(layout, presenter);
  }

  public void bindHolder(NoteImageViewHolder holder, int position) {
    if (holder == null || pages == null || position >= pages.size()) {
      return;
    }
    holder.bind(pages.get(position), position);
  }

  @Override
  public int getItemCount() {
    return pages == null ? 0 : pages.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHolder((NoteImageViewHolder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

}
