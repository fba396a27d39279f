/*
 * Holds the shared keys and codes of the idea feature: JSON field and request parameter names,
 * small int values, and the result codes HttpJsonChannel compares against.
 */
package com.torbedor.iReader.idea;

/**
 * 常量值配置
 */
public class IdeaConstants {

	public static final String UNIQ_CHECK = "uniq_check";
	public static final String AVATAR = "avatar";
	public static final String FLOOR = "floor";
	public static final String LIKE_NUM = "like_num";
	public static final String LIKED = "liked";
	public static final String IS_AUTHOR = "is_author";
	public static final String AVATAR_FRAME = "avatarFrame";
	public static final String USER_INFO = "user_info";
	public static final String IS_VIP = "is_vip";
	public static final String LEVEL = "level";
	public static final String ICON = "icon";

	public static final String QUERY_TYPE = "queryType";
	public static final int QUERY_TYPE_1 = 1;
	public static final int QUERY_TYPE_2 = 2;
	public static final String BOOK_ID = "bookId";
	public static final String START_CHAPTER_ID = "startChapterId";
	public static final String STEP = "step";
	public static final String USR = "usr";
	public static final String FETCH_DATA = "fetchData";
	public static final int FETCH_FLAG_1 = 1;
	public static final int FETCH_FLAG_0 = 0;
	public static final String CHAPTER_ID = "chapterId";
	public static final String VALUE = "value";
	public static final String PAGE = "page";
	public static final String SIZE ="size";
	public static final String UUIDS ="uuids";


	/**
	 * HttpJsonChannel treats an envelope code equal to SUCCESS_CODE as success and reads the body,
	 * and sends any other code to onError.
	 */
	public static final int SUCCESS_CODE = 0;
	/**
	 * This is the code HttpJsonChannel passes to onError when the envelope or the body fails to
	 * parse as JSON.
	 */
	public static final int ERROR_INVALID_JSON = -9999;

	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;

	public static final String REMARK = "remark";
	public static final String POSITION_START = "positionstart";
	public static final String POSITION_END = "positionend";
	public static final String SUMMARY = "summary";
	public static final String CHAPTER_NAME = "chaptername";
	/**
	 * Differs from UNIQ_CHECK above, uniquecheck versus uniq_check, so the two keys name different
	 * fields.
	 */
	public static final String UNIQUE_CHECK = "uniquecheck";
	public static final String MARK_TIME = "marktime";
	/**
	 * Holds the same string as CHAPTER_ID, so either constant reads the same field.
	 */
	public static final String CHAPTER_ID_KEY = "chapterId";
	public static final String SCALE = "scale";
	public static final String NOTES_TYPE = "notesType";
	/**
	 * CODE, MSG and BODY are the three envelope fields HttpJsonChannel reads from each response it
	 * parses.
	 */
	public static final String CODE = "code";
	public static final String MSG = "msg";
	public static final String BODY = "body";

	public static final String ACCESS_TYPE = "access_type";
	public static final String CHAPTER_COUNTS = "chapter_counts";
	public static final String DATA = "data";
	public static final String CDN = "cdn";
	public static final String TOPIC_ID = "topic_id";

	public static final String CONTENT = "content";
	public static final String NICK_NAME = "nick_name";
	public static final String USER = "user";
	public static final String CIRCLE_ID = "circle_id";
}
