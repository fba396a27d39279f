/*
 * Adapts a list of FileDownloadInfor theme entries to RecyclerView cells that show a title, size,
 * icon and selection mark. An entry counts as selected when its display name equals the reader
 * skin in the general config. Icons come from VolleyLoader in one of three ways: the default theme
 * uses a bundled drawable, other themes use a cached bitmap, and otherwise the icon is loaded
 * asynchronously. Each item holder records the cache key it expects, so a late load result is
 * applied only to the holder that still wants it.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.SkinItemView;

import java.util.List;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public static final int VIEW_TYPE_CATEGORY = 0;
	public static final int VIEW_TYPE_ITEM = 1;
	/**
	 * Held by reference. getItemCount treats null as empty, so binding never runs against a null
	 * list.
	 */
	private List<FileDownloadInfor> items;

	private Context context;

	private OnItemClickListener itemClickListener;
	private int lastPosition;

	public ThemeAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Stores the list without notifying the adapter, so the caller must trigger a refresh for
	 * changes to appear.
	 */
	public void setItems(List<FileDownloadInfor> items) {
		this.items = items;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		if (viewType == VIEW_TYPE_CATEGORY) {
			View view = LayoutInflater.from(context).inflate(R.layout.layout_theme_category, viewGroup, false);
			viewHolder = new CategoryHolder(view);
		} else if (viewType == VIEW_TYPE_ITEM) {
			View view = LayoutInflater.from(context).inflate(R.layout.layout_theme_item, viewGroup, false);
			viewHolder = new ThemeItemHolder(view);
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,  final int position) {
		final FileDownloadInfor item = items.get(position);
		if (holder.getItemViewType() == VIEW_TYPE_CATEGORY) {
			((CategoryHolder) holder).categoryView.setText(item.mCategory);
		} else if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
			((ThemeItemHolder) holder).titleView.setText(item.mShowName);
			// Selection is an exact, case-sensitive match between the display name and the
			// configured skin name.
			boolean isSelected = item.mShowName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
			((ThemeItemHolder) holder).selectedMark.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
			((ThemeItemHolder) holder).sizeView.setText(item.mShowSize);
			// The default theme is recognised by its localized title string. It gets a fixed cache
			// key and a bundled drawable, with no network load.
			if (item.mShowName.equals(APP.getString(R.string.theme_default_title))) {
				((ThemeItemHolder) holder).filePath = "jingdianbai";
				((ThemeItemHolder) holder).icon
						.setBitmap(VolleyLoader.getInstance().get(context, R.drawable.skin_default));
			} else {
				((ThemeItemHolder) holder).filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(item.mIConURL);
				Bitmap bp = VolleyLoader.getInstance().getCachedBitmap(((ThemeItemHolder) holder).filePath);
				LOG.I("onBindViewHolder", "onBindViewHolder item.mIConURL:" + item.mIConURL + " filePath:"
						+ ((ThemeItemHolder) holder).filePath + " mShowName" + item.mShowName + " isRecycle:"
						+ BitmapUtil.isInvalid(bp));
				if (!BitmapUtil.isInvalid(bp)) {
					((ThemeItemHolder) holder).icon.setBitmap(bp);
				} else {
					((ThemeItemHolder) holder).icon.setBitmap(null);
					// Without an icon URL the icon simply stays empty.
					if (!TextUtils.isEmpty(item.mIConURL)) {
						VolleyLoader.getInstance().get(item.mIConURL, ((ThemeItemHolder) holder).filePath,
								new ImageListener() {

									@Override
									public void onErrorResponse(ErrorVolley error) {

									}

									@Override
									public void onResponse(ImageContainer response, boolean isImmediate) {
										LOG.I("onBindViewHolder", "onBindViewHolder filePath:"
												+ ((ThemeItemHolder) holder).filePath + " mCacheKey:"
												+ response.mCacheKey + " mShowName" + item.mShowName + " isRecycle:"
												+ BitmapUtil.isInvalid(response.mBitmap));
										// A holder may be rebound before its load finishes. For
										// example, if it is rebound from theme A to theme B, A's
										// response carries A's key, which no longer equals
										// filePath, so A's bitmap is dropped.
										if (!BitmapUtil.isInvalid(response.mBitmap)
												&& response.mCacheKey.equals(((ThemeItemHolder) holder).filePath)) {
											((ThemeItemHolder) holder).icon.setBitmap(response.getBitmap());
										}
									}

								}, 0, 0, Bitmap.Config.ARGB_8888);
					}
				}
			}
			// The click handler is attached to the icon only, and only if a listener was set
			// before binding. The position and item it reports are captured at bind time.
			if (itemClickListener != null) {
			
				((ThemeItemHolder) holder).icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						itemClickListener.onItemClick(v, position, item);

					}
				});
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Each position reports the item type, so onCreateViewHolder inflates the item layout and
		// the span lookup gives every cell one column.
		return VIEW_TYPE_ITEM;
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// 在item类型为标题的情况下，标题占满整行
		// 设置该只会在recyclerView在GridLayoutManager情况下才会被调用
		RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
		// With any other layout manager no span lookup is installed, and the manager's own sizing
		// applies.
		if (manager instanceof GridLayoutManager) {
			final GridLayoutManager gridManager = ((GridLayoutManager) manager);
			gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// Category rows take the full span count, and all other rows take one column.
					return getItemViewType(position) == VIEW_TYPE_CATEGORY ? gridManager.getSpanCount() : 1;
				}
			});
		}
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Receives the clicked view, its bind-time position and the bound entry.
	 */
	public static interface OnItemClickListener {
		void onItemClick(View view, int position, FileDownloadInfor model);
	}

	private class ThemeItemHolder extends RecyclerView.ViewHolder {

		private ImageView selectedMark;
		private SkinItemView icon;
		private TextView titleView;
		private TextView sizeView;
		/**
		 * Cache key of the icon this holder currently expects; the load callback compares the
		 * response key against it before setting the bitmap.
		 */
		private String filePath;

		public ThemeItemHolder( View itemView) {
			super(itemView);
			icon = ((SkinItemView) itemView.findViewById(R.id.iv_theme));
			selectedMark = ((ImageView) itemView.findViewById(R.id.iv_select));
			titleView = ((TextView) itemView.findViewById(R.id.tv_title));
			sizeView = ((TextView) itemView.findViewById(R.id.tv_size));
		}

	}

	private class CategoryHolder extends RecyclerView.ViewHolder {

		private TextView categoryView;

		public CategoryHolder( View itemView) {
			super(itemView);
			categoryView = ((TextView) itemView.findViewById(R.id.tv_category));
		}
	}

}
