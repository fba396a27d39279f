/*
 * Lets the user create a book list from a typed name or from a local bookshelf folder, or submit a
 * book-list request, picking one of three panels from the create type passed in the Intent. Every
 * create path goes through createBookList, which optionally gathers the folder's local book ids,
 * sends one request at a time through SearchHistoryManager and reports back through a
 * CreateListener on the main thread. When the server answers with an error code from 31213 to
 * 31220, the message appears inline instead of as a toast. For folder rows, that failure is
 * recorded in folderBeans, so the row then shows the message and turns its button into a
 * rename-and-retry action.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import app.booklist.SearchHistoryManager;
import app.booklist.SimpleResult;
import app.trends.AudioPlayEntryUtils;

import java.util.ArrayList;
import java.util.LinkedList;

public class ActivityBookListCreater extends ActivityBase {

	/**
	 * Used both as the Intent extra key and as the key read back from the saved instance state.
	 */
	public static final String EXTRA_CREATE_TYPE = "CreateType";

	public static final int TYPE_LOCAL = 0;
	public static final int TYPE_REQUEST = 1;

	/**
	 * Starts as an empty array rather than null, so every length check and adapter count works
	 * when the database returns null or no folders.
	 */
	private String[] classNames = new String[0];
	private String emptyText = "";

	private EditText inputEdit;
	private TextView promptView;
	private View clearView;
	private TextView submitView;

	private EditText nameInput;
	private EditText descriptionInput;
	private TextView requestSubmitView;

	/**
	 * Holds TYPE_LOCAL, TYPE_REQUEST or -1; any other value makes onCreate finish the page.
	 */
	private int createType;

	/**
	 * 用于标记每个文件夹对应的情况
	 *
	 * 每个bean的位置应和classNames的位置相同
	 */
	private ArrayList<FolderBean> folderBeans = null;

	private View createPanel;
	private View autoCreatePanel;
	private View autoCreateEmptyView;
	private View requestPanel;

	private ListView folderListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no Intent the field stays at its default of 0 (TYPE_LOCAL); a missing extra gives
		// -1, which then falls back to the saved Bundle, where an absent key also reads as 0.
		Intent intent = getIntent();
		if (intent != null) {
			createType = intent.getIntExtra(EXTRA_CREATE_TYPE, -1);
		}

		if (createType == -1 && savedInstanceState != null) {
			createType = savedInstanceState.getInt(EXTRA_CREATE_TYPE);
		}

		setContentView(R.layout.book_list__create_book_list_view);

		// 获取所有的文件夹
		LinkedList<String> classNameList = DBAdapter.getInstance().queryAllClassfy();
		// Only a non-empty result replaces the empty default array.
		if (classNameList != null && !classNameList.isEmpty()) {
			classNames = classNameList.toArray(new String[0]);
		}

		// With no folders, typing a name is the only choice, so the keyboard opens at once;
		// otherwise it stays hidden so the folder list is visible.
		if (classNames.length == 0) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		createPanel = findViewById(R.id.book_list__create_book_list_view__create_book_list);
		inputEdit = (EditText) createPanel.findViewById(R.id.book_list__create_manipulative__input_view);
		// inputWatcher is an instance field initializer, so it already exists here even though it
		// is declared further down.
		inputEdit.addTextChangedListener(inputWatcher);
		inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action follows the same path as the submit button: a trimmed
				// empty name gives a toast, otherwise the list is created with no books.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String listName = inputEdit.getText().toString().trim();
					if (TextUtils.isEmpty(listName)) {
						APP.showToast(R.string.book_list_general__input_null);
					} else {
						UiUtil.hideVirtualKeyboard(ActivityBookListCreater.this, inputEdit);
						createBookList(listName, listName, false, new CreateListener() {
							@Override
							public void onFailure(int errorCode, String errorMessage) {
								// Server codes 31213 to 31220 appear inline under the input; any
								// other failure becomes a toast.
								if (errorCode >= 31213 && errorCode <= 31220) {
									showPrompt(promptView, errorMessage);
								} else {
									APP.showToast(errorMessage);
								}
							}

							@Override
							public void onSuccess() {

							}
						});
					}
					// Returning true consumes the Done action so the IME does not also act on it.
					return true;
				}
				return false;
			}
		});

		inputEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Gestures stay disabled while a finger is down on the input and come back
						// on release, keeping touches in the text field from being taken as page
						// gestures.
						setGuestureEnable(false);
						break;
					case MotionEvent.ACTION_UP:
						setGuestureEnable(true);
						break;
				}
				// Returning false leaves normal EditText touch handling (cursor, selection)
				// intact.
				return false;
			}
		});

		clearView = createPanel.findViewById(R.id.book_list__create_manipulative__clear_view);
		clearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputEdit.setText("");
			}
		});

		promptView = (TextView) createPanel.findViewById(R.id.booklist_filter_prompt_create_booklist);

		submitView = (TextView) createPanel.findViewById(R.id.book_list__create_manipulative__submit_view);
		submitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String listName = inputEdit.getText().toString().trim();
				if (TextUtils.isEmpty(listName)) {
					APP.showToast(R.string.book_list_general__input_null);
				} else {
					UiUtil.hideVirtualKeyboard(ActivityBookListCreater.this, inputEdit);
					createBookList(listName, listName, false, new CreateListener() {
						@Override
						public void onFailure(int errorCode, String errorMessage) {
							if (errorCode >= 31213 && errorCode <= 31220) {
								showPrompt(promptView, errorMessage);
							} else {
								APP.showToast(errorMessage);
							}
						}

						@Override
						public void onSuccess() {

						}
					});
				}
			}
		});

		autoCreatePanel = findViewById(R.id.book_list__create_book_list_view__create_auto);
		autoCreateEmptyView = findViewById(R.id.book_list__create_book_list_view__create_auto_empty);

		folderListView = (ListView) createPanel.findViewById(R.id.book_list__create_book_list_view__folder_list);
		folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// A net type of -1 is treated as offline, and nothing is sent.
				if (Device.getNetType() == -1) {
					APP.showToast(R.string.tip_net_error);
				} else {
					BaseAdapter adapter = (BaseAdapter) folderListView.getAdapter();
					final String folderStr = (String) adapter.getItem(position);
					if (!TextUtils.isEmpty(folderStr)) {
						// Tapping the row itself always creates from the folder name and never
						// opens the rename dialog, unlike the row's button below.
						createBookList(folderStr, folderStr, true, new CreateListener() {
							@Override
							public void onFailure(int errorCode, String errorMessage) {
								if (errorCode >= 31213 && errorCode <= 31220) {
									// Marks the row so its prompt and update button appear on the
									// next layout.
									refreshFolderItem(errorMessage, position);
								} else {
									APP.showToast(errorMessage);
								}
							}

							@Override
							public void onSuccess() {

							}
						});
					}
				}
			}
		});

		folderListView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// Created lazily the first time the list asks for its size, so refreshFolderItem
				// and the click handlers find a list once rows exist.
				if (folderBeans == null) {
					folderBeans = new ArrayList<FolderBean>();
				}

				return classNames.length;
			}

			@Override
			public Object getItem(int position) {
				// Guards against positions past the folder array, returning null rather than
				// throwing.
				if (position >= classNames.length) {
					return null;
				}

				return classNames[position];
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View cv = convertView;
				if (cv == null) {
					// Recycled rows keep the previous row's widgets, which is why the prompt,
					// button text and color are reset just below before this row's state is
					// applied.
					cv = LayoutInflater.from(ActivityBookListCreater.this).inflate(R.layout.book_list__create_book_list__auto_create_item_view, parent, false);
				}

				TextView title = (TextView) cv.findViewById(R.id.book_list__create_book_list__auto_create_item_title_text);
				title.setText(classNames[position]);

				final TextView filterPromptTv = (TextView) cv.findViewById(R.id.booklist_filter_prompt_create_booklist_folder);
				filterPromptTv.setVisibility(View.GONE);

				final TextView createBookList = (TextView) cv.findViewById(R.id.book_list__create_book_list__auto_create_item_create_button);
				createBookList.setText(APP.getString(R.string.book_list__general__create_to_book_list));
				createBookList.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));

				// The tag carries the folder name to the click handler, which reads it from the
				// clicked view.
				createBookList.setTag(classNames[position]);
				createBookList.setOnClickListener(new View.OnClickListener() {
					@Override
					// 创建或更新
					public void onClick(final View v) {

						if (Device.getNetType() == -1) {
							APP.showToast(R.string.tip_net_error);
						} else {
							// Decides between rename-and-retry and first create: the row needs a
							// FolderBean whose updatePosition equals its own position, which only
							// the 31213–31220 failure path sets.
							boolean updateBookList = false;
							if (folderBeans != null) {
								for (FolderBean folderBean : folderBeans) {
									if (folderBean.position == position) {
										updateBookList = folderBean.updatePosition == position;
										break;
									}
								}
							}
							// 更新书单
							if (updateBookList) {
								BaseAdapter adapter = (BaseAdapter) folderListView.getAdapter();
								final String folderStr = (String) adapter.getItem(position);
								// The dialog is seeded with the folder name so the user can edit
								// the rejected name.
								final BookListNameDialog dialogHelper = new BookListNameDialog(ActivityBookListCreater.this, null, null, folderStr);
								final Dialog dialog = ZYDialog.newDialog(APP.getCurrActivity())
										.setTheme(R.style.search_Dialog)
										.setAnimationId(R.style.Animation_ZYDialog_Bottom)
										.setGravity(Gravity.BOTTOM)
										.setContent(dialogHelper.getDialogView())
										.create();
								dialogHelper.setChangeNameListener(new BookListNameDialog.ChangeNameListener() {
									@Override
									public void onNameConfirmed(String bookListName) {
										// The new name is used for the list, but the books still
										// come from the original folder, because folderStr is what
										// selects the local book ids.
										createBookList(bookListName, folderStr, true, new CreateListener() {
											@Override
											public void onSuccess() {
												// On success the listener is detached, the keyboard
												// is hidden and the dialog closes; on failure the
												// dialog stays open and shows the message.
												dialogHelper.setChangeNameListener(null);
												UiUtil.hideVirtualKeyboard(APP.getAppContext(), dialogHelper.getSubmitButton());
												dialog.dismiss();
											}

											@Override
											public void onFailure(int errorCode, String errorMessage) {
												if (errorCode >= 31213 && errorCode <= 31220) {
													showPrompt(dialogHelper.getPromptView(), errorMessage);
												} else {
													APP.showToast(errorMessage);
												}
											}
										});
									}
								});
								if (!dialog.isShowing()) {
									dialog.show();
								}
							}
							// 首次创建
							else {
								// Both name and folder come from the button tag, so a first
								// attempt uses the folder name as the list name.
								createBookList((String) v.getTag(), (String) v.getTag(), true, new CreateListener() {
									@Override
									public void onFailure(int errorCode, String errorMessage) {
										if (errorCode >= 31213 && errorCode <= 31220) {
											FolderBean bean = new FolderBean();
											bean.prompt = errorMessage;
											bean.position = position;
											bean.updatePosition = position;
											bean.filterPosition = position;
											// FolderBean equality compares only position, so
											// remove-then-add swaps in the new bean; for example,
											// row 2 failing twice leaves one bean for row 2
											// holding the latest message.
											folderBeans.remove(bean);
											folderBeans.add(bean);
											// This call refreshes this adapter directly, and
											// refreshFolderItem then replaces the bean and
											// refreshes again.
											notifyDataSetChanged();
											refreshFolderItem(errorMessage, position);
										} else {
											APP.showToast(errorMessage);
										}
									}

									@Override
									public void onSuccess() {

									}
								});

							}
						}

					}
				});
				// Applies the first bean recorded for this row: its message appears under the
				// title, and the button becomes the green update action.
				if (folderBeans != null) {
					for (FolderBean folderBean : folderBeans) {
						if (folderBean.position == position) {
							if (folderBean.filterPosition == position) {
								filterPromptTv.setVisibility(View.VISIBLE);
								filterPromptTv.setText(folderBean.prompt);
							}
							if (folderBean.updatePosition == position) {
								createBookList.setText(APP.getString(R.string.booklist_create_booklist_update_title));
								createBookList.setTextColor(Color.parseColor("#8BB900"));
							}
							break;
						}
					}
				}

				return cv;
			}
		});

		requestPanel = findViewById(R.id.book_list__create_book_list_view__request_book_list);
		nameInput = (EditText) requestPanel.findViewById(R.id.book_list__request_book_list_view__name_input_view);
		descriptionInput = (EditText) requestPanel.findViewById(R.id.book_list__request_book_list_view__description_input_view);
		requestSubmitView = (TextView) requestPanel.findViewById(R.id.book_list__request_book_list_view__submit);
		requestSubmitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sent as typed, without trimming or an empty check, unlike the create paths.
				requestBookList(nameInput.getText().toString(), descriptionInput.getText().toString());
			}
		});
		View requestCancelView = requestPanel.findViewById(R.id.book_list__request_book_list_view__cancel);
		requestCancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// TYPE_LOCAL shows the name input together with the folder list, or an empty view when
		// there are no folders; TYPE_REQUEST shows only the request form; anything else closes the
		// page.
		switch (createType) {
			case TYPE_LOCAL: {
				createPanel.setVisibility(View.VISIBLE);

				autoCreatePanel.setVisibility(View.VISIBLE);
				autoCreateEmptyView.setVisibility(View.GONE);
				if (classNames.length == 0) {
					autoCreatePanel.setVisibility(View.GONE);
					autoCreateEmptyView.setVisibility(View.VISIBLE);
				}

				break;
			}
			case TYPE_REQUEST: {
				requestPanel.setVisibility(View.VISIBLE);

				break;
			}
			default: {
				finish();
				break;
			}
		}

	}

	/**
	 * A null TextView is ignored, so callers can pass a dialog prompt view that may not exist.
	 */
	private void showPrompt(TextView promptTv, String prompt) {
		if (promptTv != null) {
			promptTv.setText(prompt);
			promptTv.setVisibility(View.VISIBLE);
		}
	}

	private TextWatcher inputWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button is shown only while there is text, and any inline server message is
			// hidden as soon as the user edits the name.
			if (clearView != null) {
				if (s.length() == 0) {
					clearView.setVisibility(View.GONE);
				} else {
					clearView.setVisibility(View.VISIBLE);
				}
				if(promptView != null && promptView.getVisibility() == View.VISIBLE) {
					promptView.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		closePage();
	}

	private void closePage() {
		finish();
	}

	/**
	 * Set when a request is sent and cleared only by the error callback; after success the page
	 * finishes.
	 */
	private boolean submitting = false;

	/**
	 * For local creates the folder's stored book ids are sent with the list, and an empty folder
	 * stops here with a toast before any progress dialog. The request itself goes out only while
	 * no other request is in flight. The listener is called on the main thread, and only for
	 * failures that are not the plain network-error case.
	 */
	private void createBookList(final String listName, String folderStr, final boolean local, final CreateListener createListener) {
		String[] bookIds = new String[0];

		if (local) {
			bookIds = DBAdapter.getInstance().queryStoreBookIdsByClass(folderStr);

			// 若没有获取到本地书籍，无需继续创建书单
			if (bookIds == null || bookIds.length == 0) {
				APP.showToast(R.string.book_list__general__local_book_can_not_create_book_list);
				return;
			}
		}

		APP.showProgressDialog(getResources().getString(R.string.bksh_dialog_processing));

		if (!submitting) {
			if (!local) {
				BEvent.event("hBklist_submit");
			}

			submitting = true;
			// Both local and typed names go through the same manager call with type 1 and an empty
			// description; requestBookList uses type 2.
			SearchHistoryManager.getInstance().createBookList(1, listName, "", bookIds, new SearchHistoryManager.BookListCreateListener() {
				@Override
				public void onCreateSuccess(final SimpleResult<Integer> result) {
					APP.hideProgressDialog();
					// The callback may arrive off the UI thread, so toasts, listener calls and
					// navigation are posted to the main looper.
					Handler mHandler = new Handler(getMainLooper());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// times of 0 or 1 gives the plain success toast; for example times = 3
							// formats the divide-parts message with 3.
							if (result.times == 1 || result.times == 0) {
								APP.showToast(R.string.booklist_create_success);
							} else {
								APP.showToast(String.format(APP.getString(R.string.booklist_create_divide_parts), result.times));
							}

							if (createListener != null) {
								createListener.onSuccess();
							}

							// The creator closes before the next page opens, so going back skips
							// it.
							finish();
							// 上传本地书单，直接打开书单详情
							if (local) {
								// result.data is the new list's id; a local upload goes straight
								// to its online detail page.
								BookListNavigator.openOnlineBookList(ActivityBookListCreater.this, result.data + "");
							} else {
								// 创建书单成功后，跳转至添加书详情
								Intent intent = new Intent(ActivityBookListCreater.this, ActivityBookListAddBook.class); // 启动Activity，一个为当前页面，另一个为将要启动Activity
								// A typed list starts empty, so the user is sent to add books,
								// with the new id and name passed along.
								intent.putExtra("BOOK_LIST_ID", result.data);
								intent.putExtra("BOOK_LIST_NAME", listName);
								intent.addFlags(0x1000000);
								intent.addFlags(0x2000000);
								startActivity(intent);
								Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
							}

						}
					});
				}

				@Override
				public void onCreateError(final int errorCode, final String errorMessage) {
					// Cleared first so the user can retry after any failure.
					submitting = false;
					APP.hideProgressDialog();
					Handler mHandler = new Handler(getMainLooper());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// An error code of 0 with exactly the network-error text is shown as a
							// toast, bypassing the caller's inline-prompt handling.
							if (errorCode == 0 && APP.getString(R.string.tip_net_error).equals(errorMessage)) {
								APP.showToast(errorMessage);
							} else {
								if (createListener != null) {
									createListener.onFailure(errorCode, errorMessage);
								}
							}
						}
					});
				}
			});
		}

	}

	/**
	 * Records a server message for one row and redraws the list; it needs folderBeans to exist,
	 * which getCount ensures once rows have been laid out.
	 */
	private void refreshFolderItem(String errorMessage, int position) {
		BaseAdapter adapter = (BaseAdapter) folderListView.getAdapter();
		FolderBean bean = new FolderBean();
		bean.prompt = errorMessage;
		bean.position = position;
		bean.updatePosition = position;
		bean.filterPosition = position;
		folderBeans.remove(bean);
		folderBeans.add(bean);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sends the request form with no book ids.
	 */
	private void requestBookList(String listName, String description) {
		String[] bookIds = new String[0];

		SearchHistoryManager.getInstance().createBookList(2, listName, description, bookIds, new SearchHistoryManager.BookListCreateListener() {
			@Override
			public void onCreateSuccess(SimpleResult<Integer> result) {

			}

			@Override
			public void onCreateError(int errorCode, String errorMessage) {

			}
		});
	}

	@Override
	public void assembleToolbar() {
		// Adds a now-playing animation to the toolbar, sized from dimension resources and tinted
		// with the theme's title color.
		mToolbar.setTitle(R.string.book_list_add_to_book_list_dialog__create_new);
		// 初始化正在播放View
		trendsView = new PlayTrendsView(ActivityBookListCreater.this);
		trendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad), getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
		trendsView.setApplyTheme(false);
		trendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
		trendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
		int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
		trendsView.setPadding(padding, padding, padding, padding);
		mToolbar.addTrendsView(trendsView);
		// Registers the view with the shared audio entry helper so it can reflect playback state.
		AudioPlayEntryUtils.addView(trendsView);
	}

	private PlayTrendsView trendsView;

	/**
	 * Per-row state for a folder that the server rejected; -1 in the position fields means unset,
	 * and the shown code sets all three to the row index.
	 */
	public class FolderBean {
		int filterPosition = -1;
		int updatePosition = -1;
		/**
		 * Starts as a generic filter prompt and is overwritten with the server message before use.
		 */
		String prompt = APP.getString(R.string.booklist_detail_filter_prompt);
		int position = -1;

		@Override
		public boolean equals(Object obj) {
			// Equality uses only position, which lets ArrayList.remove find the earlier bean for
			// the same row.
			FolderBean bean = (FolderBean) obj;
			return position == bean.position;
		}
	}

	/**
	 * Callbacks run on the main thread via the posted Runnable in createBookList.
	 */
	interface CreateListener {
		void onSuccess();

		void onFailure(int errorCode, String errorMessage);
	}

}
