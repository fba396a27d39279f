/*
 * A serializable record of one book's reading sessions: identifying strings plus a list of open
 * and close time pairs. It converts to and from a JSON object keyed by AccountConstants names.
 * addAction, fromJson and toJson synchronize on the record.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ReadRecord implements Serializable {
	private static final long serialVersionUID = 4852494032797209376L;
	public String bookId;
	public String bookName;
	public String fileType;
	public String endFlag;
	public ArrayList<ReadAction> actions = new ArrayList<ReadAction>();

	public ReadRecord() {}

	public ReadRecord(String mBookId, String mBookName, String mFileType,
			String mEndFlag) {
		this();
		bookId = mBookId;
		bookName = mBookName;
		fileType = mFileType;
		endFlag = mEndFlag;
	}
	
	/**
	 * Appends one session and stores the times as given, with no ordering check.
	 */
	public synchronized void addAction(long openDate, long closeDate) {
		ReadAction erqaAction = new ReadAction();
		erqaAction.openDate = openDate;
		erqaAction.closeDate = closeDate;
		actions.add(erqaAction);
	} 

	/**
	 * Unlike addAction, this is not synchronized, and it adds the given list's elements
	 * themselves, not copies of them.
	 */
	public void addActions(ArrayList<ReadAction> actions) {
		this.actions.addAll(actions);
	}
	
	/**
	 * Returns false for a null object or any parse error. A missing readActions array makes
	 * getJSONArray throw, so it returns false after the string fields and an emptied action list
	 * have already been set. Example: {"bookId":"7","readActions":[{"openDate":100}]} gives
	 * bookName "", endFlag "0" and one action with closeDate 0.
	 */
	public synchronized boolean fromJson(JSONObject jObject) {
		if (jObject == null) {
			return false;
		}
		try {
			bookId = jObject.optString(AccountConstants.BOOK_ID, "");
			bookName = jObject.optString(AccountConstants.BOOK_NAME, "");
			fileType = jObject.optString(AccountConstants.FILE_TYPE, "");
			endFlag = jObject.optString(AccountConstants.END_FLAG, "0");
			actions = new ArrayList<ReadAction>();
			JSONArray jArray = jObject.getJSONArray(AccountConstants.READ_ACTIONS);
			int size = (jArray == null) ? 0 : jArray.length();
			JSONObject tmp;
			ReadAction action;
			for (int i = 0; i < size; i++) {
				tmp = jArray.getJSONObject(i);
				action = new ReadAction();
				action.openDate = tmp.optLong(AccountConstants.OPEN_DATE, 0);
				action.closeDate = tmp.optLong(AccountConstants.CLOSE_DATE, 0);
				actions.add(action);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null if building fails; null string fields are left out, because JSONObject.put
	 * drops a key whose value is null.
	 */
	public synchronized JSONObject toJson() {
		JSONObject jObject = null;
		try {
			jObject = new JSONObject();
			jObject.put(AccountConstants.BOOK_ID, bookId);
			jObject.put(AccountConstants.BOOK_NAME, bookName);
			jObject.put(AccountConstants.FILE_TYPE, fileType);
			jObject.put(AccountConstants.END_FLAG, endFlag);

			JSONArray jArray = new JSONArray();
			int size = (actions == null) ? 0 : actions.size();
			ReadAction erqaAction;
			JSONObject tmp;
			for (int i = 0; i < size; i++) {
				erqaAction = actions.get(i);
				tmp = new JSONObject();
				tmp.put(AccountConstants.OPEN_DATE, erqaAction.openDate);
				tmp.put(AccountConstants.CLOSE_DATE, erqaAction.closeDate);

				jArray.put(tmp);
			}
			jObject.put(AccountConstants.READ_ACTIONS, jArray);
		} catch (Exception e) {
			jObject = null;
		}
		return jObject;
	}
}
