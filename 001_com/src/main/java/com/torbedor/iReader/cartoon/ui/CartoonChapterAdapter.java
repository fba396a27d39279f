/*
 * Lists a cartoon's chapters (CartoonPaint), colouring each name and choosing a status icon per
 * row. getView binds with no download info, so status comes only from the paint itself. The public
 * bindItemView lets a caller holding a DOWNLOAD_INFO rebind a visible row with its live status.
 * setCurrentChapterId changes the highlighted chapter but does not refresh the list; a later
 * notifyDataSetChanged or rebind is needed to show it.
 */
package com.torbedor.iReader.cartoon.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import java.util.ArrayList;
import java.util.List;

public class CartoonChapterAdapter extends BaseAdapter {
	private List<CartoonPaint> paints;
	private Context context;
	private int currentChapterId;

	public Object getItem(int index) {
		return getPaint(index);
	}

	public CartoonChapterAdapter(Context context, int currentChapterId) {
		paints = new ArrayList<CartoonPaint>();
		this.context = context;
		this.currentChapterId = currentChapterId;
	}

	public void setCurrentChapterId(int chapterId) {
		this.currentChapterId = chapterId;
	}

	public void setPaints(List<CartoonPaint> paints) {
		// getCount and getPaint read this list directly, so it must not be null.
		this.paints = paints;
		notifyDataSetChanged();
	}

	public List<CartoonPaint> getPaints() {
		return paints;
	}

	public int getCount() {
		return paints.size();
	}

	public CartoonPaint getPaint(int index) {
		return paints.get(index);
	}

	public long getItemId(int index) {
		// Item ids are just row positions.
		return index;
	}

	@SuppressLint("InflateParams")
	public View getView(int index, final View convertView, final ViewGroup parent) {
		CartoonPaint paint = getPaint(index);
		View itemView = convertView;
		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.cartoon_chapter_item, null);
		}
		// The paint is tagged on the row so click handlers can recover it.
		itemView.setTag(R.id.tag_key, paint);
		bindItemView(itemView, paint, null);
		return itemView;
	}

	public void bindItemView(View view, CartoonPaint paint, DOWNLOAD_INFO info) {
		// downloadStatus is 4 when initPaintStatus returns true. With no info it is 2 if the paint
		// can be downloaded, else 0. Otherwise it is the info's own status.
		boolean isHave = paint.initPaintStatus();
		int downloadStatus = 0;
		if (isHave) {
			downloadStatus = 4;
		} else if (info == null) {
			if (paint.isCanDownload()) {
				downloadStatus = 2;
			}
		} else {
			downloadStatus = info.downloadStatus;
		}
		ViewGroup itemView = (ViewGroup) view;
		TextView txtChapter = (TextView) itemView.findViewById(R.id.cartoon_chapter_id_txt);
		ImageView imgChapter = (ImageView) itemView.findViewById(R.id.cartoon_chapter_id_image);
		// The current chapter takes the accent colour even when it is downloaded. Downloaded rows
		// are secondary and the rest tertiary.
		if (paint.mPaintId == currentChapterId) { // 当前章节
			txtChapter.setTextColor(context.getResources().getColor(R.color.color_common_text_accent));
		} else if (downloadStatus == 4) { // 已下载
			txtChapter.setTextColor(context.getResources().getColor(R.color.color_common_text_secondary));
		} else {
			txtChapter.setTextColor(context.getResources().getColor(R.color.color_common_text_tertiary));
		}
		// Any status except 0 and 4 shows the downloading icon. For example, a paint that is not
		// present but downloadable, bound with null info, gets status 2 and this icon.
		if (downloadStatus != 4 && downloadStatus != 0) {
			imgChapter.setImageResource(R.drawable.cartoon_chapter_downloading);
		} else {
			if (paint.isFree) { // 免费
				imgChapter.setImageResource(R.drawable.chapter_free_onitem);
			} else {
				// The transparent resource clears any icon left on a recycled row.
				imgChapter.setImageResource(R.color.transparent);
			}
		}
		txtChapter.setText(paint.mPaintName);
	}
}
