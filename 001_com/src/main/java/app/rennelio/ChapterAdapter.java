/*
 * Renders a book's table of contents as ChapterItem rows, indenting each row by chapter level and
 * showing the dot only on top-level entries. ChapterViewHolder.updateColors picks each row's
 * color: the adapter's base color, an accent color for the selected chapter, or a faded color. The
 * faded color marks chapters flagged missing, chapters absent from an Ebk3Book file, and chapters
 * for which a SerializedEpubBook reports needsCatalogChapter. The holder reads the adapter's
 * color, selectedChapter and book fields directly, so setSelectedChapter takes effect on the next
 * getView.
 */
package app.rennelio;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.View.box.DotImageView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

/**
 * 书籍目录适配器
 */
public class ChapterAdapter extends BaseListAdapter {

	private int                                 padding;
	private ChapterItem                         selectedChapter;
	private BaseBook                            book;
	private int                                 accentColor;


	public ChapterAdapter(List list, ChapterItem selectedChapter, int color, BaseBook absBook) {
		super(list, color);
		// Indent step per chapter level: 15 dip converted to pixels.
		padding = Util.dipToPixel(APP.getAppContext(), 15);
		accentColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
        this.selectedChapter = selectedChapter;
        this.book = absBook;
	}

    public void setSelectedChapter(ChapterItem selectedChapter) {
        this.selectedChapter = selectedChapter;
    }

    @Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ChapterViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pop_read_chap_item, null);
			TextView text = (TextView) convertView.findViewById(R.id.item_content_id);
            holder = new ChapterViewHolder();
            holder.title = text;
			holder.dot = (DotImageView) convertView.findViewById(R.id.item_dot);
			holder.divider = (ImageView) convertView.findViewById(R.id.item_div);
        } else {
			holder = (ChapterViewHolder) convertView.getTag();
        }

        ChapterItem chapter = (ChapterItem) getItem(position);
		holder.chapter = chapter;

        if (chapter != null) {
            String name = chapter.mName;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                name = core.convertStrFanJian(name, 1);
            }
            holder.title.setText(name);

            // Level 1 gets no indent, and level 3 is shifted by two padding steps.
            convertView.setPadding((chapter.mLevel - 1) * padding, 0, 0, 0);
            if (chapter.mLevel > 1) {
                holder.dot.setVisibility(View.GONE);
            } else {
                holder.dot.setVisibility(View.VISIBLE);
            }
			holder.updateColors();
        }

		convertView.setTag(holder);
		return convertView;
	}


	class ChapterViewHolder {
		TextView    title;
		DotImageView dot;
		ImageView   divider;
		ChapterItem chapter;

		public void updateColors() {
			// The unsigned shift gives the alpha as 0..255 even when the color int is negative.
			// For 0xFF333333 the alpha is 255, so the divider gets alpha 25 (0x19333333) and the
			// faded text alpha 76 (0x4C333333).
			int alpha = color >>> 24;
			int nowAlpha = (int) (alpha * 0.1f);
			int divColor = (nowAlpha << 24) + (color & 0x00ffffff);
			int noDownChapterColor = ((int) (alpha * 0.3f) << 24) + (color & 0x00ffffff);

			divider.setBackgroundColor(divColor);
			// Branch order sets priority: a missing chapter stays faded even when selected, and
			// selection beats the file and catalog checks.
			if (chapter.mMissing) {
				title.setTextColor(noDownChapterColor);
				dot.setDotColor(noDownChapterColor);
			} else if (selectedChapter != null && selectedChapter.getId() == chapter.getId()) {
				title.setTextColor(accentColor);
				dot.setDotColor(accentColor);
			} else if (book instanceof Ebk3Book &&
					Ebk3Book.isChapMissingInFile(book.getBookItem().mFile, chapter.getId())) {
				title.setTextColor(noDownChapterColor);
				dot.setDotColor(noDownChapterColor);
			} else if (book instanceof SerializedEpubBook &&
					((SerializedEpubBook) book).needsCatalogChapter(chapter.getId())) {
				title.setTextColor(noDownChapterColor);
				dot.setDotColor(noDownChapterColor);
			} else if (color != 0) {
				title.setTextColor(color);
				dot.setDotColor(color);
			}
		}
	}

}
