/*
 * Shows price-reminder books in a RecyclerView, one PriceRemindItem row per book, with a single
 * view type. setItems copies a list into the adapter, and bindHolder fills each row. It loads the
 * cover asynchronously and shows the current and reminder prices. It also wires a button that buys
 * or reads the book and a row click that opens the book's url, both through the presenter's
 * activity while its view is attached.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import presenter.PriceRemindPresenter;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.ui.view.PriceRemindItem;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.List;

public class PriceRemindAdapter extends RecyclerView.Adapter {

	private Context context;
	private PriceRemindPresenter presenter;

	private List<PriceRemindBook> items;

	class PriceRemindViewHolder extends RecyclerView.ViewHolder {
		public PriceRemindItem itemView;

		public PriceRemindViewHolder(View itemView) {
			super(itemView);
			this.itemView = (PriceRemindItem) itemView;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The same value for every position, so all rows share one view type.
		return -1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((PriceRemindViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public PriceRemindAdapter(Context c, PriceRemindPresenter p) {
		context = c;
		presenter = p;
	}

	public PriceRemindViewHolder createHolder(ViewGroup parent, int viewType) {
		return new PriceRemindViewHolder(createItemView());
	}

	public void bindHolder(final PriceRemindViewHolder holder, int position) {
		final PriceRemindBook remindBook = items.get(position);
		if (remindBook != null) {
			if (TextUtils.isEmpty(remindBook.pic)) {
				holder.itemView.bookCover.setTag(null);
				holder.itemView.bookCover.setImageBitmap(null, false);
			} else {
				// The URL kept in the tag lets the async callback check that this recycled row
				// still shows the same book before applying the bitmap. Clearing the tag for books
				// without a picture makes any pending callback for an earlier book fail that
				// check.
				holder.itemView.bookCover.setTag(remindBook.pic);
				ZyImageLoader.getInstance().get(remindBook.pic, new ZyImageLoaderListener() {
					@Override
					public void onResponse(Bitmap response, String url, boolean isImmediately) {
						if (response != null && !response.isRecycled()
								&& holder.itemView.bookCover.getTag() != null && holder.itemView.bookCover.getTag() instanceof String
								&& TextUtils.equals((String)holder.itemView.bookCover.getTag(), url)) {
							// The second argument is true only for a bitmap that did not arrive
							// immediately.
							holder.itemView.bookCover.setImageBitmap(response, !isImmediately);
						}
					}
					@Override
					public void onError(Exception error, String requestUrl, Drawable defaultBitmap) {
						// An error clears the cover without checking the tag.
						holder.itemView.bookCover.setImageBitmap(null, false);
					}
				}, 0, 0);
			}
			// NaN becomes 0 and other prices are truncated, so 12.9 shows as 12. Zero or less
			// shows the free-chapter text.
			int nCurPrice = Float.isNaN(remindBook.price) ? 0 :(int)remindBook.price;

			holder.itemView.bookName.setText(remindBook.bookName);
			holder.itemView.curPrice.setText(nCurPrice > 0 ?
					context.getResources().getString(R.string.price_remind_cur_price, String.valueOf(nCurPrice)) :
					context.getResources().getString(R.string.chapter_free));

			int nPrice = Float.isNaN(remindBook.remindPrice) ? 0 :(int)remindBook.remindPrice;
			// A reminder price of zero or less shows the alternate message in a translucent color
			// (alpha 0x59). Otherwise the reduced amount is shown in an opaque color.
			if (nPrice <= 0) {
				holder.itemView.remindPrice.setTextColor(0x59222222);
				holder.itemView.remindPrice.setText(context.getResources().getString(R.string.price_remind_has_reverse));
			} else {
				holder.itemView.remindPrice.setTextColor(0xffeebb45);
				holder.itemView.remindPrice.setText(context.getResources().getString(R.string.price_remind_reduce_price, String.valueOf(nPrice)));
			}
			// Free books and isAsset books get the read label and pass readStr. All others get the
			// buy label and pass buyStr.
			final boolean bRead = nCurPrice <= 0 || remindBook.isAsset;
			holder.itemView.payNowButton.setText(bRead ? R.string.price_remind_readnow : R.string.price_remind_pay_now);
			holder.itemView.payNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The click goes ahead only when PluginRely.inQuickClick() is false and buyStr
					// is non-empty, in either mode. The presenter's view must also be attached,
					// since its activity is needed.
					if (!PluginRely.inQuickClick() && remindBook != null && !TextUtils.isEmpty(remindBook.buyStr)) {
						if (presenter != null && presenter.isViewAttached()) {
							PriceRemindManager.getInstance().buyBook(presenter.getView().getActivity(), ""+remindBook.bookId, bRead ? remindBook.readStr :remindBook.buyStr);
							// Reports the click as "read" or "buy", with the book's id and name.
							PageEventReporter.clickReducePriceRemind(bRead ? "read" : "buy", ""+remindBook.bookId, remindBook.bookName);
						}
					}
				}
			});

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!PluginRely.inQuickClick() && remindBook != null && !TextUtils.isEmpty(remindBook.url)) {
						if (presenter != null && presenter.isViewAttached()) {
							PluginRely.startActivityOrFragment(presenter.getView().getActivity(), remindBook.url, null);
						}
					}
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	private PriceRemindItem createItemView() {
		PriceRemindItem itemView = new PriceRemindItem(context);
		itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
		return itemView;
	}

	public void setItems(List<PriceRemindBook> array) {
		// A null list is ignored and the current items are kept. Otherwise the contents are copied
		// into the adapter's own list, and no change notification is sent.
		if (array != null) {
			if (this.items == null) {
				this.items = new ArrayList<PriceRemindBook>();
			}
			this.items.clear();

			this.items.addAll(array);
		}
	}

	public List<PriceRemindBook> getItems() {
		return items;
	}
}
