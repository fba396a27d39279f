/*
 * Turns book list detail JSON into beans: the list header, the books in the list, supplementary
 * books with their optional comments, and comment threads with nested replies. List parsers call
 * the single-item parsers once per element. Every comment-like object goes through
 * fillCommentFields, which also attaches its supplementary books through parseReplenishBookAlt.
 * Most public methods catch exceptions and return null, so callers must check for null.
 * parseReplenishBookList has no catch and lets errors reach the caller, and no state is kept
 * between calls.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.text.TextUtils;

import com.torbedor.iReader.online.ui.booklist.Comment.BookComment;
import com.torbedor.iReader.online.ui.booklist.Comment.CommentBean;
import com.torbedor.iReader.online.ui.booklist.Comment.CommentWithReplies;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListDetailParser {

	/**
	 * 解析书单详情数据
	 * 
	 * @param json
	 * @return
	 */
	public static BeanDetail parseBookListDetail(JSONObject json) {
		BeanDetail beanBookList = null;
		try {
			beanBookList = new BeanDetail();
			beanBookList.mBeanUpdate.mId = json.optString("id");
			beanBookList.mUpdateTime = json.optString("update_time");
			beanBookList.mBeanUpdate.mDescription = json.optString("description");
			beanBookList.mCommentNum = json.optInt("comment_num");
			beanBookList.mBeanUpdate.mTotalRepNum = json.optInt("total");
			beanBookList.mUserNick = json.optString("user_nick");
			beanBookList.mCreateTime = json.optString("create_time");
			beanBookList.mBeanUpdate.mName = json.optString("name");
			beanBookList.mFavNum = json.optInt("fav_num");
			beanBookList.mUserLevel = json.optInt("user_level");
			beanBookList.mBeanUpdate.mTotalBookCount = json.optInt("count");
			beanBookList.mLikeNum = json.optInt("like");
			beanBookList.mType = json.optInt("type");
			beanBookList.mUserName = json.optString("user_name");
			beanBookList.mLikeAble = json.optString("likable");
			beanBookList.mFavAble = json.optString("favorite_able");
			beanBookList.mAvatarUrl = json.optString("avatar");
			beanBookList.mStatus = json.optString("status");
			beanBookList.mBeanUpdate.mCanAdd = json.optString("can_add");
			beanBookList.mBeanUpdate.mIsPublic = json.optString("is_public");

			// getJSONArray throws when "tags" is missing or is not an array, so such a response
			// makes the whole method return null rather than a bean without tags, and the null
			// check below never sees null.
			JSONArray tags = json.getJSONArray("tags");
			if (tags != null) {
				int length = tags.length();
				String tag;
				StringBuilder TagbBuilder = new StringBuilder();
				for (int i = 0; i < length; i++) {
					tag = tags.getString(i);
					if (!TextUtils.isEmpty(tag)) {
						// Each non-empty tag is followed by "、 ". deleteCharAt removes only the
						// comma of the last separator, so tags a and b give "a、 b ".
						TagbBuilder.append(tag + "、 ");
					}
				}
				// indexOf is above 0 whenever any tag was appended, because a separator always
				// follows at least one character.
				if (TagbBuilder.indexOf("、 ") > 0) {
					TagbBuilder.deleteCharAt(TagbBuilder.lastIndexOf("、 "));
				}
				beanBookList.mTag = TagbBuilder.toString();
			}
		} catch (Exception e) {
			beanBookList = null;
		}
		return beanBookList;
	}

	/**
	 * 解析详情下面的书
	 * 
	 * @param jsonArray
	 * @return
	 */
	public static ArrayList<AbsBeanDetail> parseBookList(JSONArray jsonArray) {
		ArrayList<AbsBeanDetail> books = null;
		try {
			// Three outcomes: null input gives null, an empty array gives an empty list, and
			// otherwise one BeanDetailBook per element. An element that is not an object makes
			// getJSONObject throw, and the whole result becomes null.
			if (jsonArray != null && jsonArray.length() > 0) {
				books = new ArrayList<AbsBeanDetail>();
				JSONObject json;
				int i;
				for (i = 0; i < jsonArray.length(); i++) {
					BeanDetailBook book = new BeanDetailBook();
					json = jsonArray.getJSONObject(i);
					book.mBookIntruduce = json.optString("description");
					book.mIsISBN = json.optString("is_isbn");
					book.mBookName = json.optString("name");
					book.mAuthor = json.optString("author");
					// mBookIntruduce and mReferee both read "description"; only mReferee names an
					// explicit empty-string fallback.
					book.mReferee = json.optString("description", "");
					book.mBookCoverUrl = json.optString("cover");
					book.mLikeNumber = json.optInt("like", 0);
					book.mBookId = json.optString("id");
					book.mCanAddShelf = json.optString("can_add_bookshelf");
					books.add(book);
				}
			} else if (jsonArray != null && jsonArray.length() == 0) {
				books = new ArrayList<AbsBeanDetail>();
			}
		} catch (Exception e) {
			books = null;
		}
		return books;
	}

	/**
	 * 解析补充的书列表
	 * 
	 * @param jsonArray
	 * @return
	 */
	public static ArrayList<AbsBeanDetail> parseReplenishBooks(JSONArray jsonArray) {
		ArrayList<AbsBeanDetail> books = null;
		try {
			// Null input gives null, while an empty array gives an empty list because the loop
			// runs zero times.
			if (jsonArray != null) {
				books = new ArrayList<AbsBeanDetail>();
				BeanReplenishBook bean;
				JSONObject json;
				for (int i = 0; i < jsonArray.length(); i++) {
					json = jsonArray.getJSONObject(i);
					bean = parseReplenishBook(json);
					books.add(bean);
				}
			}
		} catch (Exception e) {
			books = null;
		}
		return books;
	}

	/**
	 * 解析补充的书
	 * 
	 * @param json
	 * @return
	 */
	public static BeanReplenishBook parseReplenishBook(JSONObject json) {
		BeanReplenishBook bean = null;
		if (json == null) {
			bean = null;
		} else {
			bean = new BeanReplenishBook();
			// Exceptions are swallowed here, so a partly filled bean is still returned; only a
			// null json gives null.
			try {
				bean.mAuthor = json.optString("author");
				bean.mBookId = json.optString("book_id");
				bean.mBookName = json.optString("name");
				bean.mNickName = json.optString("nick_name");
				bean.mCommentId = json.optString("cmnt_id");
				// like_num stays a string here with default "0", whereas parseReplenishBook2List
				// reads the same key as an int.
				bean.mLikeNumber = json.optString("like_num", "0");
			} catch (Exception e) {
			}
		}
		return bean;
	}

	/**
	 * 评论中解析补充的书
	 * 
	 * @param json
	 * @return
	 */
	public static BeanReplenishBook parseReplenishBookAlt(JSONObject json) {
		BeanReplenishBook bean = null;
		if (json == null) {
			bean = null;
		} else {
			bean = new BeanReplenishBook();
			try {
				bean.mAuthor = json.optString("author");
				bean.mBookId = json.optString("book_id");
				// Unlike parseReplenishBook, the title comes from "book_name" instead of "name",
				// and no like count is read.
				bean.mBookName = json.optString("book_name");
				bean.mNickName = json.optString("nick_name");
				bean.mCommentId = json.optString("cmnt_id");
			} catch (Exception e) {
			}
		}
		return bean;
	}

	/**
	 * 解析评论列表
	 * 
	 * @param jsonArray
	 * @return
	 */
	public static ArrayList<BookComment> parseCommentList(JSONArray jsonArray) {
		ArrayList<BookComment> books = null;
		try {
			if (jsonArray != null) {
				books = new ArrayList<BookComment>();
				BookComment bean;
				JSONObject json;
				for (int i = 0; i < jsonArray.length(); i++) {
					json = jsonArray.getJSONObject(i);
					// If parseComment fails for an element it returns null, and that null is still
					// added, so the list may hold null entries.
					bean = parseComment(json);
					books.add(bean);
				}
			}
		} catch (Exception e) {
			books = null;
		}
		return books;
	}

	/**
	 * 解析评论
	 * 
	 * @param json
	 * @return
	 */
	public static BookComment parseComment(JSONObject json) {
		BookComment bean = null;
		try {
			if (json != null) {
				bean = new BookComment();
				fillCommentFields(bean, json);
				// Keys map as written: "reply" to replyCount, "avatar" to userId and "agree" to
				// likeCount. The shared fields are filled first by fillCommentFields.
				bean.replyCount = json.optInt("reply");
				bean.userId = json.optString("avatar");
				bean.likeCount = json.optInt("agree");
				bean.avatarFrame = json.optString("avatarFrame");
			}
		} catch (Exception e) {
			bean = null;
		}
		return bean;
	}
	/**
	 * 解析评论的回复列表及父评论信息
	 * 
	 * @param json
	 * @return
	 */
	public static CommentWithReplies parseCommentWithReplies(JSONObject json) {
		CommentWithReplies bookComment =new CommentWithReplies();
		try {
			// A null json throws here, and the catch turns the result into null. Replies go two
			// levels deep: each top-level reply carries its own "reply_list".
			JSONArray array2=json.optJSONArray("reply_list");
			if(array2!=null){
				ArrayList<CommentWithReplies> replies = new ArrayList<CommentWithReplies>();
				for (int j = 0; j < array2.length(); j++) {
					CommentWithReplies data = new CommentWithReplies();
					JSONObject json2 = array2.getJSONObject(j);
					fillCommentFields(data, json2);
					data.replyTotal = json2.optInt("reply_all");
					data.replyToUserId = json2.optString("parent");
					
					JSONArray array3=json2.optJSONArray("reply_list");
					// parseReplyList returns null for a missing nested list and catches its own
					// errors, so a bad nested list leaves data.replies null without failing the
					// outer parse.
					data.replies = parseReplyList(array3);
					replies.add(data);
				}
				bookComment.replies = replies;
			}
			
			JSONArray array=json.optJSONArray("parent_info");
			// "parent_info" is parsed as a reply list and stored on the root object, whose own
			// comment fields are never filled.
			bookComment.replyList = parseReplyList(array);
		}catch(Exception e){
			bookComment  = null;
		}
		return bookComment;
	}
	/**
	 * 解析回复列表
	 * 
	 * @param jsonArray
	 * @return
	 */
	public static ArrayList<CommentWithReplies> parseReplyList(JSONArray jsonArray) {
		ArrayList<CommentWithReplies> books = null;
		try {
			if (jsonArray != null) {
				books = new ArrayList<CommentWithReplies>();
				CommentWithReplies bean;
				JSONObject json;
				for (int i = 0; i < jsonArray.length(); i++) {
					bean = new CommentWithReplies();
					json = jsonArray.getJSONObject(i);
					fillCommentFields(bean, json);
					bean.replyToUserId = json.optString("parent");
					bean.replyTotal = json.optInt("reply_all");
					books.add(bean);
				}
			}
		} catch (Exception e) {
			books = null;
		}
		return books;
	}
	
	/**
	 * 填充评论字段
	 * @param bean
	 * @param json
	 */
	private static void fillCommentFields(CommentBean bean,JSONObject json){
		// Shared by every comment parser. The keys map as written: avatar reads "user_name" and
		// userName reads "user_nick".
		bean.avatar = json.optString("user_name");
		bean.userName = json.optString("user_nick");
		bean.time = json.optString("time");
		bean.content = json.optString("content");
		bean.commentId = json.optString("id");
		JSONArray array = json.optJSONArray("addition_books");
		if (array != null && array.length() > 0) {
			try {
				for (int j = 0; j < array.length(); j++) {
					JSONObject item = array.getJSONObject(j);
					BeanReplenishBook book = parseReplenishBookAlt(item);
					bean.books.add(book);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 解析补充书列表（热门在前，最新在后）
	 * 
	 * @param json
	 * @return
	 */
	public static ReplenishBookList parseReplenishBookList(JSONObject json) {
		// Nothing is caught here. "new" and "hot" must both be objects holding a "list" array, or
		// a NullPointerException from the missing object, or from addAll on a null list, reaches
		// the caller.
		JSONObject jsonNew = json.optJSONObject("new");
		int countNew = jsonNew.optInt("count");
		JSONArray jsonNewArray = jsonNew.optJSONArray("list");
		ArrayList<BeanReplenishBook2> listNew = parseReplenishBook2List(jsonNewArray);

		JSONObject jsonHot = json.optJSONObject("hot");
		int countHot = jsonHot.optInt("count");
		JSONArray jsonHotArray = jsonHot.optJSONArray("list");
		ArrayList<BeanReplenishBook2> listHot = parseReplenishBook2List(jsonHotArray);

		ReplenishBookList bean = new ReplenishBookList();
		bean.mHotCount = countHot;
		bean.mNewCount = countNew;
		bean.mBooks.addAll(listHot);
		// New books are inserted at index listHot.size(), right after the hot ones. With 2 hot and
		// 3 new books added to an empty mBooks, the hot books sit at 0 to 1 and the new ones at 2
		// to 4. The counts come from "count" and are not taken from list sizes.
		bean.mBooks.addAll(listHot.size(), listNew);
		return bean;
	}

	/**
	 * 解析补充书条目列表
	 * 
	 * @param jsonArray
	 * @return
	 */
	public static ArrayList<BeanReplenishBook2> parseReplenishBook2List(JSONArray jsonArray) {
		ArrayList<BeanReplenishBook2> books = null;
		try {
			if (jsonArray != null) {
				books = new ArrayList<BeanReplenishBook2>();

				BeanReplenishBook2 bean;
				JSONObject json;
				JSONObject commentJson;
				for (int i = 0; i < jsonArray.length(); i++) {
					json = jsonArray.getJSONObject(i);
					// The comment is optional: optJSONObject gives null when it is absent,
					// parseComment then returns null, and mBeanComment stays null.
					commentJson = json.optJSONObject("comment");
					bean = new BeanReplenishBook2();
					bean.mBeanComment = parseComment(commentJson);
					bean.mAuthor = json.optString("author");
					bean.mBookId = json.optString("book_id");
					bean.mBookName = json.optString("name");
					bean.mNickName = json.optString("nick_name");
					bean.mCommentId = json.optString("cmnt_id");
					// Read as an int with default 0, unlike the string read in parseReplenishBook.
					bean.mLikeNumber = json.optInt("like_num", 0);
					bean.mId = json.optString("id");
					bean.mCoverUrl = json.optString("cover");
					books.add(bean);
				}
			}
		} catch (Exception e) {
			books = null;
		}
		return books;
	}
}
