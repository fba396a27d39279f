/*
 * Binds each BeanReplenishBook item into a list row, using the items list, inflater and bookListId
 * provided by BaseDetailAdapter. getView fills the book name, author, like count and contributor
 * name. It wires two clicks: the comment text opens the book list comment screen, and the row
 * container opens either an ISBN lookup or a book detail page and then logs a "bookView" event.
 * Rows are recycled through a ReplenishItemHolder kept in the view tag, so each bind overwrites
 * the previous row's text and listeners.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.BookListCommentNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class BookListReplenishAdapter extends BaseDetailAdapter {

	/**
	 * 20dp converted to pixels once, when the class loads; it is reserved from the title width
	 * budget in getView.
	 */
	private static int mTitlePadding = Util.dipToPixelRounded(APP.getAppContext(), 20);
	
	public BookListReplenishAdapter(Context context, ArrayList<AbsBeanDetail> detailBookBeanList,String bookListId,String bookListName,String canAdd) {
		super(context, detailBookBeanList,bookListId);
		this.mBookListName = bookListName;
		this.mCanAdd = canAdd;
		// The width is read only here, so a later change in display width does not reach rows
		// bound afterwards.
		mDisplayWidth = DeviceInfor.DisplayWidth();
	}
	
	private String mBookListName;
	private String mCanAdd;
	
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	private int mDisplayWidth;
	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReplenishItemHolder holder = null;
		
		if (convertView == null) {
			holder = new ReplenishItemHolder();
			convertView = inflater.inflate(R.layout.booklist_detail_replenish_item, null);
			holder.mBookNameTv = (TextView)convertView.findViewById(R.id.replenish_book_tv);
			holder.mAuthorTv = (TextView)convertView.findViewById(R.id.replenish_author_tv);
			holder.mFromTv = (TextView)convertView.findViewById(R.id.account_tv);
			holder.mCommentTv = (TextView)convertView.findViewById(R.id.read_comment_tv);
			holder.mContainer = (RelativeLayout)convertView.findViewById(R.id.replenish_book_ll);
			holder.mLikeNumberTv = (TextView)convertView.findViewById(R.id.like_number_comment_tv);
			convertView.setTag(holder);
		}else{
			holder = (ReplenishItemHolder)convertView.getTag();
		}
		
		// The cast assumes every item is a BeanReplenishBook; any other AbsBeanDetail subtype
		// throws ClassCastException here.
		final BeanReplenishBook book = (BeanReplenishBook)items.get(position);
		
		// A null item leaves a recycled row showing the text and listeners of whatever book it
		// last held.
		if(book != null){
			holder.mBookNameTv.setText(book.mBookName);
			holder.mLikeNumberTv.setText(APP.getString(R.string.booklist_detail_replenish_dolike) + book.mLikeNumber);
			holder.mAuthorTv.setText("/ "+book.mAuthor);
			// The author text must be set before it is measured. Example: a 1080 px display, an
			// author string measuring 200 px and a padding of 60 px (20dp at 3x density) cap the
			// title at 820 px, which keeps the author visible beside it.
			float titleMaxWidth = mDisplayWidth - holder.mAuthorTv.getPaint().measureText(holder.mAuthorTv.getText().toString()) - mTitlePadding ;
			holder.mBookNameTv.setMaxWidth( (int) titleMaxWidth );
			holder.mFromTv.setText(APP.getString(R.string.booklist_detail_from) + book.mNickName);
			holder.mCommentTv.setOnClickListener(new View.OnClickListener() {
				
				// 4357 is the request code passed with the result request; the current activity,
				// not this adapter, receives the result.
				@Override
				public void onClick(View v) {
					//点击评论，到书单评论
					BookListCommentNavigator.openCommentDetailForResult(APP.getCurrActivity(), bookListId, book.mCommentId, mBookListName, mCanAdd, 4357);
				}
			});
			
			holder.mContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
					// 所在书单id
					eventMap.put("bklist", bookListId);
					// 是否是我创建的书单
					eventMap.put("ismine", "0");

					// Only the exact prefixes "ISBN:" and "isbn:" are matched, anywhere in the id;
					// mixed case such as "Isbn:" takes the book-detail branch.
					if (book.mBookId.contains("ISBN:")
							|| book.mBookId.contains("isbn:")) {
						// ISBN号跳转
						BookListUtils.openIsbnBook0(book.mBookId);
						// ISBN
						eventMap.put("ISBN", book.mBookId);
					} else {
						BookListUtils.openBookDetail0(book.mBookId);
						// bookid
						eventMap.put("bid", book.mBookId);
					}
					// The event carries either an "ISBN" key or a "bid" key, never both, alongside
					// the list id.
					BEvent.event("bookView",eventMap);
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	static class ReplenishItemHolder{
		private TextView mBookNameTv;
		private TextView mAuthorTv;
		private TextView mCommentTv;
		private TextView mLikeNumberTv;
		private TextView mFromTv;
		private RelativeLayout mContainer;
	}

}
