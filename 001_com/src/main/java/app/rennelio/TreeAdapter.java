/*
 * Renders a CHM table of contents as an indented tree of ChmItem rows, each with an expand icon, a
 * title and a divider. Expansion state lives in the ChmItem objects themselves. collapseAll clears
 * it for every item, and getView reads it to choose between the open and closed icon. The
 * adapter's base color is fixed at 0, so the divider uses its own gray.
 */
package app.rennelio;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import chm.ChmItem;

import java.util.ArrayList;

public class TreeAdapter extends BaseListAdapter {

	private ChapterItem currentChapter;

	public TreeAdapter(ArrayList items, ChapterItem currAbsChapter) {
        super(items, 0);
		currentChapter = currAbsChapter;
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	public void collapseAll() {
		ChmItem chmChapter;
		// Every item must be a ChmItem, because the cast fails for anything else in the list.
		int count = getCount();
		for (int i = 0; i < count; i++) {
			chmChapter = (ChmItem) getItem(i);
			if (chmChapter.isExpanded())
				chmChapter.setExpanded(false);
		} // end for i
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeViewHolder holder;

		if (convertView == null) {
            convertView = inflater.inflate(R.layout.tree_line, null);

            holder = new TreeViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.group_title_id);
            holder.icon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
			holder.divider = (ImageView) convertView.findViewById(R.id.item_div);

			// The divider color is fixed, so it is set once when the row is inflated: alpha 25
			// over 0x585858 gives 0x19585858.
			int alpha = 255;
			int nowAlpha = (int) (alpha * 0.1f);
			int divColor = (nowAlpha << 24) + (0x585858 & 0x00ffffff);
			holder.divider.setBackgroundColor(divColor);

            convertView.setTag(holder);
        } else {
            holder = (TreeViewHolder) convertView.getTag();
		}
        ChmItem chmChapter = (ChmItem) getItem(position);

		int level = chmChapter.mLevel;
		// The indent is the tree_less bitmap width times the level: a 20-pixel icon at level 2
		// gets 40 pixels of left padding.
		int width = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.tree_less).getWidth();
		holder.icon.setPadding(width * level, holder.icon.getPaddingTop(), 0, holder.icon.getPaddingBottom());

        holder.title.setText(chmChapter.mName);
        if ((chmChapter.hasChildren()) && (!chmChapter.isExpanded())) {
			holder.icon.setImageBitmap(VolleyLoader.getInstance().get(
					APP.getAppContext(), R.drawable.tree_less));
			holder.icon.setVisibility(View.VISIBLE);
        } else if ((chmChapter.hasChildren()) && (chmChapter.isExpanded())) {
			holder.icon.setImageBitmap(VolleyLoader.getInstance().get(
					APP.getAppContext(), R.drawable.tree_open));
			holder.icon.setVisibility(View.VISIBLE);
		} else if (!chmChapter.hasChildren()) {
			holder.icon.setImageBitmap(VolleyLoader.getInstance().get(
					APP.getAppContext(), R.drawable.tree_less));
			holder.icon.setVisibility(View.INVISIBLE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
		}

        // The night filter is applied only to visible icons.
        if (holder.icon.getVisibility() == View.VISIBLE &&
				ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			holder.icon.setColorFilter(Util.getNightShadowColor());
        }

		return convertView;
	}


	class TreeViewHolder {
		TextView    title;
        ImageView   icon;
		ImageView	divider;
	}

}
