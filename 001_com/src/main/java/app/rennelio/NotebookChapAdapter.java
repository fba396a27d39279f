/*
 * Lists notebook pages in a ListView, titling each row with its page number and highlighting the
 * row whose page number matches the selected page. Views are recycled through a NotePageViewHolder
 * kept in the row tag. For each non-null page, getView resets the title color to accent or
 * secondary, so a reused row does not keep an earlier highlight. setPages and setSelectedPage only
 * store values, and the list shows them when it next calls getView.
 */
package app.rennelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class NotebookChapAdapter extends BaseAdapter {
  private final LayoutInflater inflater;
  private List<NotePage> pages;
  private NotePage selectedPage;
  
  public NotebookChapAdapter() {
    inflater = (LayoutInflater) APP.getAppContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  public void setPages(List<NotePage> notePages) {
    this.pages = notePages;
  }
  
  public void setSelectedPage(NotePage selectedPage) {
    this.selectedPage = selectedPage;
  }
  
  @Override
  public int getCount() {
    return pages == null ? 0 : pages.size();
  }

  @Override
  public Object getItem(int position) {
    return pages.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @SuppressLint("InflateParams")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    NotePageViewHolder holder;

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.notebook_chap_item, null);
      TextView titleView = (TextView) convertView.findViewById(R.id.item_title);
      TextView timeView = (TextView) convertView.findViewById(R.id.item_time);
      holder = new NotePageViewHolder();
      holder.titleView = titleView;
      holder.timeView = timeView;
    } else {
      holder = (NotePageViewHolder) convertView.getTag();
    }

    // A null entry in the list gives a row with an empty title and time.
    NotePage notePage = pages.get(position);
    if (notePage != null) {
      // Page number 3 gives the title "第3页".
      String title = "第" + notePage.mPageNum + "页";
      holder.setTitle(title);
      // Pages are matched by mPageNum, not by identity, so an equal-numbered copy of the selected
      // page is highlighted too.
      if (selectedPage != null && selectedPage.mPageNum == notePage.mPageNum) {
        holder.highlight();
      } else {
        holder.dim();
      }
    } else {
      holder.setTitle("");
      holder.setTime("");
    }

    convertView.setTag(holder);
    return convertView;
  }

  public static class NotePageViewHolder {
    TextView titleView;
    TextView timeView;

    public void setTitle(String title) {
      if (titleView != null) {
        titleView.setText(title);
      }
    }

    public void setTime(String time) {
      if (timeView != null) {
        timeView.setText(time);
      }
    }

    public void highlight() {
      // The color is resolved on every call rather than cached, then passed through
      // Util.getNightColor.
      int color = Util.getNightColor(APP.getResources().getColor(
          R.color.color_common_text_accent));
      setColor(color);
    }

    public void dim() {
      int color = Util.getNightColor(APP.getResources().getColor(
          R.color.color_common_text_secondary));
      setColor(color);
    }

    /**
     * Title and time always share one color; either view may be null and is then skipped.
     */
    public void setColor(int color) {
      if (titleView != null) {
        titleView.setTextColor(color);
      }
      if (timeView != null) {
        timeView.setTextColor(color);
      }
    }
  }
}
