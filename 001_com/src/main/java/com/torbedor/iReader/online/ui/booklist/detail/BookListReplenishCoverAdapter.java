/*
 * Binds BeanReplenishBook2 items into rows that show a cover image, a "hottest"/"newest" tag, book
 * details, a comment and a like button. getView reuses a ReplenishCoverHolder and calls
 * applyTagLabel, whose result depends on mHotCount; setHotCount must therefore run before rows are
 * bound. It loads the cover through VolleyLoader into the row's DrawableCover, and each callback
 * compares the holder's current cache key so that late results for a recycled row are dropped. The
 * like area posts a request through BookListRequester; on an "OK" reply it increments the bean's
 * count and the row text on the UI thread.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.BookListCommentNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class BookListReplenishCoverAdapter extends BaseDetailAdapter {
	
	/**
	 * 20dp in pixels, computed once at class load; no code in this class reads it.
	 */
	private static int mTitlePadding = Util.dipToPixelRounded(APP.getAppContext(), 20);
	private Context mContext;
	private String mBookListName;
	private String mCanAdd;
	private int mDisplayWidth;
	
	// 最热标签个数
	private int mHotCount = 0;

	public BookListReplenishCoverAdapter(Context context, ArrayList<BeanReplenishBook2> detailBookBeanList,String bookListId,String bookListName,String canAdd) {
		super(context, detailBookBeanList,bookListId);
		this.mContext = context;
		this.mBookListName = bookListName;
		this.mCanAdd = canAdd;
		mDisplayWidth = DeviceInfor.DisplayWidth();
	}
	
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

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReplenishCoverHolder holder = null;
		
		if (convertView == null) {
			holder = new ReplenishCoverHolder();
			convertView = inflater.inflate(R.layout.booklist_detail_replenish_item2, null);
			holder.mTagTv = (TextView)convertView.findViewById(R.id.tag_tv);
			holder.mCoverView = (ImageView)convertView.findViewById(R.id.booklist_replenish_iv);
			holder.mCenterLayout = (LinearLayout)convertView.findViewById(R.id.booklist_repelenish_center_ll);
			holder.mBookNameTv = (TextView)convertView.findViewById(R.id.booklist_replenish_bookname);
			holder.mAuthorTv = (TextView)convertView.findViewById(R.id.booklist_author_name);
			holder.mFromTv = (TextView)convertView.findViewById(R.id.booklist_from_name);
			holder.mCommentTv = (TextView)convertView.findViewById(R.id.replenish_comment_tv);
			holder.mLikeNumTv = (TextView)convertView.findViewById(R.id.booklist_like_num_tv);
			holder.mLikeLayout = (LinearLayout)convertView.findViewById(R.id.do_like_ll);
			
			// The placeholder DrawableCover is created only when a row is inflated. Later binds
			// swap bitmaps inside this same drawable rather than replacing it.
			Bitmap def = VolleyLoader.getInstance().get(mContext, R.drawable.booklist_channel_cover);
			DrawableCover drawable = new DrawableCover(mContext, null, def, null, -1);
			holder.mCoverView.setImageDrawable(drawable);
			
			convertView.setTag(holder);
		}else{
			holder = (ReplenishCoverHolder)convertView.getTag();
		}
		
		final BeanReplenishBook2 book = (BeanReplenishBook2)items.get(position);
		
		if(book != null){
			
			applyTagLabel(position, holder);
			
			// The key is the image directory plus MD5(name + id). It is stored on the holder so
			// that async callbacks can tell whether the row still shows this book.
			holder.mCoverKey = PATH.getImageSaveDir() + MD5.getMD5(book.mBookName + book.mBookId);
			
			Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.mCoverKey);
			Drawable drawable = holder.mCoverView.getDrawable();
			// Cover loading happens only when the ImageView still holds a DrawableCover; any other
			// drawable leaves the image untouched.
			if(drawable != null && drawable instanceof DrawableCover){
				final DrawableCover mDrawableCover = (DrawableCover)drawable;
				// On a cache miss the animation is reset and a network load is started; on a hit
				// the bitmap is applied at once.
				if (BitmapUtil.isInvalid(bitmap)) {
					mDrawableCover.resetAnim(holder.mCoverView);
					final ReplenishCoverHolder holderRef = holder;
					VolleyLoader.getInstance().get(book.mCoverUrl,
							holder.mCoverKey, new ImageListener() {

								@Override
								public void onErrorResponse(ErrorVolley error) {
									if(error == null){
										return;
									}
									// A mismatched key means the row was rebound to another book
									// while loading, so the failure is ignored.
									if (!error.mCacheKey.equals(holderRef.mCoverKey)) {
										return;
									}
									// Only a failure for the row's current key replaces the cover
									// with the default image.
									Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.book_cover_default);
									mDrawableCover.resetDefaultBitmap(def);
									mDrawableCover.invalidateSelf();
									
								}
								
								@Override
								public void onResponse(ImageContainer response, boolean isImmediate) {
									// Invalid bitmaps and responses for a stale key are both
									// ignored, so a recycled row never shows another book's cover.
									if (BitmapUtil.isInvalid(response.mBitmap) || !response.mCacheKey.equals(holderRef.mCoverKey)) {
										return;
									}
									mDrawableCover.setCoverAnim(response.mBitmap, holderRef.mCoverView);
									mDrawableCover.invalidateSelf();
									
								}
							});
				} else {
					// A cached bitmap is drawn directly, without the fade animation used for
					// network results.
					mDrawableCover.setCover(bitmap);
					mDrawableCover.invalidateSelf();
				}
				
			}
			
			holder.mBookNameTv.setText(PATH.getBookNameNoQuotation(book.mBookName));
			holder.mAuthorTv.setText(APP.getString(R.string.book_detail_author) + book.mAuthor);
			holder.mFromTv.setText(APP.getString(R.string.booklist_detail_from) + book.mNickName);
			holder.mLikeNumTv.setText(book.mLikeNumber+"");

			// The click listener is attached only when comment content is non-empty; otherwise
			// only the label prefix is shown.
			if(book.mBeanComment != null && !TextUtils.isEmpty(book.mBeanComment.content)){
				holder.mCommentTv.setText(APP.getString(R.string.booklist_detail_comment_reduce) + "：" + book.mBeanComment.content);
				
				holder.mCommentTv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//点击评论，到书单评论
						BookListCommentNavigator.openCommentDetailForResult(APP.getCurrActivity(), bookListId, book.mCommentId, mBookListName, mCanAdd, 4357);
					}
				});
			}else{
				holder.mCommentTv.setText(APP.getString(R.string.booklist_detail_comment_reduce) + "：");
			}
			
			holder.mCenterLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
					// 所在书单id
					eventMap.put("bklist", bookListId);
					// 是否是我创建的书单
					eventMap.put("ismine", "0");
					// Same case-sensitive ISBN test as the book click: "ISBN:" or "isbn:" anywhere
					// in the id selects the ISBN lookup.
					if (book.mBookId.contains("ISBN:")
							|| book.mBookId.contains("isbn:")) {
						// ISBN
						eventMap.put("ISBN", book.mBookId);
						// ISBN号跳转
						BookListUtils.openIsbnBook0(book.mBookId);
					} else {
						// bookid
						eventMap.put("bid", book.mBookId);
						BookListUtils.openBookDetail0(book.mBookId);
					}
					BEvent.event("bookView",eventMap);

				}
			});
			
			// A final copy of the holder for the anonymous callbacks; by the time the reply
			// arrives the row may already show another book.
			final ReplenishCoverHolder holderRef = holder;
			holder.mLikeLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 添加书单点赞
					BEvent.event("bookUP");
					BookListRequester mRequester = new BookListRequester();
					// The like is keyed by the entry's mId rather than mBookId, together with the
					// list id.
					mRequester.likeReplenishBook(bookListId,book.mId,new HttpCallback(){

						@Override
						public void onHttpEvent(int event, Object data) {
							switch(event){
								// Only event 5 with non-null data is handled; every other event is
								// silently ignored.
								case 5:
									if(data != null){
										String strData = (String)data;
										try {
											JSONObject jsonObject = new JSONObject(strData);
											String msg = jsonObject.getString("msg");
											// A case-insensitive "OK" in msg counts as success;
											// any other msg falls through to the code check.
											if("OK".equalsIgnoreCase(msg)){
												//成功
												APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
												// The increment and text update are posted to the
												// view's thread, so the bean count and the displayed
												// number change together on the UI thread.
												holderRef.mLikeNumTv.post(new Runnable() {
													
													@SuppressLint("SetTextI18n")
													@Override
													public void run() {
														 book.mLikeNumber++;
														holderRef.mLikeNumTv.setText(book.mLikeNumber+"");
													}
												});
												
											}else{
												// 已点赞
												if (jsonObject.getString("code").equalsIgnoreCase("31201")) {
													// Only code 31201 shows the already-liked toast;
													// other non-OK codes give no feedback.
													APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
												}
											}
										} catch (Exception e) {
											// Any parse failure, including a missing "msg" or
											// "code" field, shows the same already-liked toast.
											APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
										}
										break;
									}
							}
						}
					});
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * Holds the row's child views plus mCoverKey, the key of the cover this row currently expects.
	 */
	static class ReplenishCoverHolder{
		private String mCoverKey;
		private TextView mTagTv;
		public ImageView mCoverView;
		public LinearLayout mCenterLayout;
		private TextView mBookNameTv;
		private TextView mAuthorTv;
		public TextView mCommentTv;
		public TextView mLikeNumTv;
		public TextView mFromTv;
		public LinearLayout mLikeLayout;
	}
	
	/**
	 * Visibility is set in every branch, so recycled rows never keep a stale tag. Example: with
	 * mHotCount 3, position 0 shows "hottest", position 3 shows "newest", and positions 1, 2, 4
	 * and beyond are hidden. With mHotCount 0, only position 0 shows "newest".
	 */
	private void applyTagLabel(int position,ReplenishCoverHolder holder){
		if(mHotCount > 0){
			//有热门标签
			if(position == 0){
				//当前为最热
				holder.mTagTv.setText(APP.getString(R.string.booklist_detail_replenish_hotest));
				holder.mTagTv.setVisibility(View.VISIBLE);
			}else if(position == mHotCount){
				//当前为最新
				holder.mTagTv.setText(APP.getString(R.string.booklist_detail_replenish_newest));
				holder.mTagTv.setVisibility(View.VISIBLE);
			}else{
				holder.mTagTv.setVisibility(View.GONE);
			}
		}else{
			//无热门标签
			if(position == 0){
				//当前为最新
				holder.mTagTv.setText(APP.getString(R.string.booklist_detail_replenish_newest));
				holder.mTagTv.setVisibility(View.VISIBLE);
			}else{
				holder.mTagTv.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Does not notify the adapter; already-bound rows keep their old tags until they are rebound.
	 */
	public void setHotCount(int hotCount){
		this.mHotCount = hotCount;
	}

}
