/*
 * Shows a bottom-anchored, full-screen dialog in which the user writes an idea about a book
 * passage, with an optional summary quote and a private/public toggle. Callers build the arguments
 * Bundle with createArguments or createArgumentsWithHint, optionally add book data with
 * putBookInfo, and pass it to the constructor; onCreate then reads it to fill the views.
 * Submission comes from the editor's control bar through interactListener into submitIdea: private
 * ideas finish at once, while public ones go through LoginLauncher.checkAuthAndRun, whose
 * fallbacks can switch the idea to private. finishWithResult dismisses the dialog and reports the
 * trimmed text to the IdeaDoneListener. Closing compares the text with the original content and
 * asks for confirmation when they differ.
 */
package com.torbedor.iReader.idea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;

import java.util.HashMap;

/**
 * Views are bound in the constructor but filled only in onCreate, so the arguments Bundle must be
 * complete before the dialog is first shown.
 */
public class IdeaDialog extends Dialog {

	// 创建ArgumentsBundle的keys
	private static final String KEY_SUMMARY = "Summary";//摘要
	private static final String KEY_CONTENT = "Content";//内容
	private static final String KEY_HINT = "Hint";//hint
	private static final String KEY_ONLY_FOR_SELF = "OnlyForSelf";//私密
	private static final String KEY_ONLINE_BOOK = "onlineBook";//是否是在线书籍
	// 存取书籍信息用的keys
	private static final String KEY_BOOK_ID = "bookID";
	/**
	 * Only putBookInfo writes the two book keys; createArguments does not, so getBookId and
	 * getBookName fall back to an empty string unless putBookInfo was called.
	 */
	private static final String KEY_BOOK_NAME = "bookName";
	
	/**
	 * Default for the online-book flag, both as the field's start value and when the key or Bundle
	 * is missing.
	 */
	private static final boolean DEFAULT_TRUE = true;
	
	/** 默认是否私密, 来自阅读配置 */
	private static final boolean DEFAULT_ONLY_FOR_SELF =
			ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
	
	private RelativeLayout rootLayout;
	private ZyEditText editText;
	private ZyEditorView editorView;//富文本编辑器
	private ImageView closeButton;
	private ImageView permissionIcon;//私密状态图片
	private TextView permissionText;//私密状态文字
	private TextView summaryText;//摘要文字
	private ViewGroup summaryLayout;//摘要区
	private ViewGroup headLayout;
	private ViewGroup permissionLayout;
	
	/** 滚动框 */
	private ScrollView scrollView;
	private ViewGroup bottomLayout;
	private TextView tintText;//输入提示

	private Activity activity;

	private IdeaDoneListener doneListener;

	private int animationStyle = 0;
	private int gravity = 0;
	private int colorForSelf;
	private int colorForAll;
	/**
	 * Starts from the config value, which is read once when the class loads. onCreate overwrites
	 * it from the arguments, and updatePermissionView forces it to true for offline books.
	 */
	private boolean onlyForSelf = DEFAULT_ONLY_FOR_SELF;
	private boolean isOnlineBook = DEFAULT_TRUE;//当前书籍是否是在线/还是离线
	/**
	 * Set to true by submitIdea and cleared by every touch that reaches the dialog.
	 */
	public boolean submitted;
	/** 摘要 */
	private String summary;
	/** 想法编辑框的Hint */
	private String hint;
	/** 用于判断内容是否有修改的原始内容 */
	private String originalContent;
	/**
	 * Kept from the constructor and read only in onCreate.
	 */
	private Bundle args;
	private ViewGroup headPopupLayout;
	
	public IdeaDialog(Activity act, IdeaDoneListener ideaDoneListener, Bundle bundle) {
		super(act, R.style.DialogYesDimEnabled);
		activity = act;
		animationStyle = R.style.Animation_menuAnim;
		gravity = Gravity.BOTTOM;
		doneListener = ideaDoneListener;
		args = bundle;
		// Runs in the constructor, so every view field is set before show or onCreate can use it.
		initViews(activity);
	}

	/*
	 * 初始化
	 */
	@SuppressLint("InflateParams")
	private void initViews(Context context) {
		rootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_idea, null);
		// The safe-inset values at index 0 and 2 become the left and right padding; top and bottom
		// stay 0.
		rootLayout.setPadding(DisplayUtil.getSafeInsets()[0], 0, DisplayUtil.getSafeInsets()[2], 0);
		// Must come before the findViewById calls below, because Dialog.findViewById searches the
		// content view.
		setContentView(rootLayout);
		
		closeButton = (ImageView) findViewById(R.id.iv_idea_close);
		tintText = (TextView) findViewById(R.id.tv_content_tint);
		permissionIcon = (ImageView) findViewById(R.id.iv_for_permission);
		editText = (ZyEditText) findViewById(R.id.share_edit_note);
		editorView = (ZyEditorView) findViewById(R.id.zyeditor_view);
		permissionText = (TextView) findViewById(R.id.tv_for_permission);
		summaryText = (TextView) findViewById(R.id.tv_edit_summary);
		summaryLayout = (ViewGroup) findViewById(R.id.ll_edit_summary);
		headLayout = (ViewGroup) findViewById(R.id.ll_head);
		permissionLayout = (ViewGroup) findViewById(R.id.ll_for_permission);
		scrollView = (ScrollView) findViewById(R.id.center_layout);
		bottomLayout = (ViewGroup) findViewById(R.id.ll_bottom);

		closeButton.setOnClickListener(clickListener);
		permissionLayout.setOnClickListener(clickListener);
		
		// Text colors for the two permission states, used by updatePermissionView for online
		// books.
		colorForSelf = context.getResources().getColor(R.color.color_A6222222);
		colorForAll = context.getResources().getColor(R.color.color_FF60a6f8);
	} 

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getWindow() != null) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// Lets the window lay out over the whole screen while still accounting for the decor
			// insets.
			params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
			getWindow().setAttributes(params);
		}
		// Summary gets one line in landscape and two in portrait.
		summaryText.setMaxLines(ZyEditorHelper.isLandscape() ? 1 : 2);
		// 500 is passed to the editor with the edit field and hint view; the idea entrance is used
		// again in initBEvent on the next line.
		editorView.initControlBar(ZyEditorHelper.ENTRANCE_IDEA, editText, 500, tintText, interactListener, true);
		// Book id and name are empty strings when putBookInfo was not applied to the arguments.
		editorView.initBEvent(getBookId(args), getBookName(args), ZyEditorHelper.ENTRANCE_IDEA);
		editorView.setVisibility(View.VISIBLE);
		// 摘要
		summary = getSummary(args);
		if (!StringUtil.isEmpty(summary)) {
			summaryLayout.setVisibility(View.VISIBLE);
			summaryText.setText(summary);
		} else {
			summaryLayout.setVisibility(View.GONE);
		}
		// 摘要为空时, 不显示摘要了
		// 想法编辑框的hint
		hint = getHint(args);
		if (!TextUtils.isEmpty(hint)) {
			editText.setHint(hint);
		}
		// 内容
		originalContent = getContent(args);
		// The scroll is posted with a 400 ms delay so that it runs after the text set here has
		// been laid out. fullScroll(FOCUS_DOWN) then brings the end of the existing idea into
		// view.
		if (!TextUtils.isEmpty(originalContent)) {
			editText.setTextFormated(originalContent);
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 400);
		}
		
		// 是否是private(for self)
		isOnlineBook = getOnlineBook(args);
		onlyForSelf = getOnlyForSelf(args);
		
		updatePermissionView();//更新私密状态
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back goes through onCloseRequested instead of the default cancel, so changed text asks
		// for confirmation first; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onCloseRequested();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/* 更新私密状态 */
	private void updatePermissionView() {
		// Example: an online book with onlyForSelf false shows the for-all text in colorForAll and
		// the for-all icon. An offline book is made private whatever the arguments said.
		if (isOnlineBook) {//在线书
			if (onlyForSelf) {
				permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
				permissionText.setTextColor(colorForSelf);
				permissionIcon.setImageResource(R.drawable.icon_for_self);
			} else {
				permissionText.setText(APP.getString(R.string.booklist_detail_for_all));
				permissionText.setTextColor(colorForAll);
				permissionIcon.setImageResource(R.drawable.icon_for_all);
			}
		} else {//离线书
			onlyForSelf = true;//强制变为私密
			permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
			permissionIcon.setImageResource(R.drawable.icon_for_self);
		}
		
		// Disabling the layout for offline books stops clicks, so clickListener cannot flip the
		// forced private state.
		permissionLayout.setEnabled(isOnlineBook);//在线书可以点
	}

	@Override
	public void show() {
		// Size, gravity and animation are applied only when the dialog is not already showing; the
		// animation is set only for a nonzero style.
		if (!isShowing()) {
			WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
			localLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			localLayoutParams.gravity = gravity;
			getWindow().setAttributes(localLayoutParams);
			if (animationStyle != 0) {
				getWindow().setWindowAnimations(animationStyle);
			}
		}
		// Both listeners are replaced on every show. Whether the dialog is cancelled or dismissed,
		// SystemBarUtil.closeNavigationBar runs when the host is the TXT reader activity.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
			    if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
			        SystemBarUtil.closeNavigationBar(activity);
                }
			}
		});
		// Exceptions from the base show are caught and printed, so they do not reach the caller.
		try {
			super.show();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any click first hides the head popup if it is visible, then handles the close button or the
	 * permission toggle.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (headPopupLayout != null && headPopupLayout.getVisibility() == View.VISIBLE){
				headPopupLayout.setVisibility(View.INVISIBLE);
			}
			
			if (v == closeButton) {
				onCloseRequested();
			}  else if (v == permissionLayout) {//点击私密状态
				// Flips the state and logs "privState" with tg "1" for private and "0" for public.
				onlyForSelf = !onlyForSelf;
				updatePermissionView();//更新私密状态
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("tg", onlyForSelf ? "1" : "0");
				BEvent.event("privState", hashMap);
			}
		}
	};
	
	/**
	 * Only submit is acted on; the image and book insert callbacks do nothing.
	 */
	ZyEditorHelper.IInteractListener interactListener = new ZyEditorHelper.IInteractListener() {
		public void submit(ZyEditorView editor, String content) {
			submitIdea();
		}
		public void insertImg(ZyEditorView editor) {}
		public void insertBook(ZyEditorView editor, String bookInfo) {}
	};

	/** 提交 */
	public void submitIdea() {
		submitted = true;
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// tg is "1" when the trimmed text is non-empty and "0" otherwise.
		hashMap.put("tg", editText.getTextFormated().trim().length() > 0 ? "1" : "0");
		hashMap.put("uname", Account.getInstance().getUserName());
		BEvent.event("idear_complete", hashMap);
		
		// Private ideas skip the auth check and finish straight away.
		if (onlyForSelf) {
			finishWithResult();
		} else {
			Runnable runSuccess = new Runnable() {
				@Override
				public void run() {
					finishWithResult();
				}
			};
			// Passed as the last argument of checkAuthAndRun; it makes the idea private and then
			// finishes.
			Runnable runFailCensor = new Runnable() {
				@Override
				public void run() {
					onlyForSelf = true;
					finishWithResult();
				}
			};
			// Shows a confirmation dialog; only the confirm button saves the idea as private.
			// Otherwise the idea dialog stays open.
			Runnable runFailNoNet = new Runnable() {
				@Override
				public void run() {
					showConfirmDialog(
							APP.getString(R.string.ask_tital), APP.getString(R.string.dialog_idea_content_phone_net), R.array.alert_btn_d, new Runnable() {

								@Override
								public void run() {
									onlyForSelf = true;
									finishWithResult();
								}
							});
				}
			};
			String dialogContentLogin = APP.getString(R.string.dialog_idea_content_login);
			String dialogContentPhone = APP.getString(R.string.dialog_idea_content_phone);
			// checkAuthAndRun receives the trimmed text and the two messages, and decides which of
			// the callbacks runs.
			LoginLauncher.checkAuthAndRun("idea", runSuccess, runFailNoNet, dialogContentLogin, dialogContentPhone, editText.getTextFormated().trim(),
					runFailCensor);
		}
	}

	private void finishWithResult() {
		// Dismisses first, then reports the trimmed text, the summary and the final onlyForSelf,
		// which the fallbacks may have forced to true.
		dismiss();
		if (doneListener != null) {
			doneListener.onIdeaDone(editText.getTextFormated().trim(), summary, onlyForSelf);
		}
	}

	/**
	 * Bundle of Arguments managing
	 */

	public String getSummary(Bundle argsBundle) {
		// A null Bundle gives "", otherwise the stored value is returned as is.
		return argsBundle == null ? "" : argsBundle.getString(KEY_SUMMARY);
	}

	public String getContent(Bundle argsBundle) {
		return argsBundle == null ? "" : argsBundle.getString(KEY_CONTENT);
	}

	public String getHint(Bundle argsBundle) {
		return argsBundle == null ? "" : argsBundle.getString(KEY_HINT);
	}

	public boolean getOnlyForSelf(Bundle argsBundle) {
		// Missing Bundle or key falls back to the config default.
		return argsBundle == null ? DEFAULT_ONLY_FOR_SELF : argsBundle.getBoolean(KEY_ONLY_FOR_SELF,
				DEFAULT_ONLY_FOR_SELF);
	}

	/** 默认是在线 */
	public boolean getOnlineBook(Bundle argsBundle) {
		if(argsBundle!=null){
			return argsBundle.getBoolean(KEY_ONLINE_BOOK, DEFAULT_TRUE);
		}
		return DEFAULT_TRUE;
	}

	private String getBookId(Bundle argsBundle) {
		return argsBundle == null ? "" : argsBundle.getString(KEY_BOOK_ID, "");
	}

	private String getBookName(Bundle argsBundle) {
		return argsBundle == null ? "" : argsBundle.getString(KEY_BOOK_NAME, "");
	}

	/**
	 * Does nothing on a null Bundle. It must be applied before the dialog's onCreate, because the
	 * book data is read only there.
	 */
	public static void putBookInfo(Bundle argsBundle, String bookId, String bookName) {
		if (argsBundle != null) {
			argsBundle.putString(KEY_BOOK_ID, bookId);
			argsBundle.putString(KEY_BOOK_NAME, bookName);
		}
	}

	public static Bundle createArguments(String summary, String ideaContent, boolean onlyForSelf, boolean isOnlineBook) {
		Bundle bundle = new Bundle();
		// Null or empty content is stored as "", so Bundles from these factories always carry a
		// non-null content and summary.
		bundle.putString(KEY_CONTENT, StringUtil.isEmpty(ideaContent) ? "" : ideaContent);
		bundle.putString(KEY_SUMMARY, StringUtil.isEmpty(summary) ? "" : summary);
		bundle.putBoolean(KEY_ONLY_FOR_SELF, onlyForSelf);
		bundle.putBoolean(KEY_ONLINE_BOOK, isOnlineBook);
		return bundle;
	}

	public static Bundle createArgumentsWithHint(String summary, String ideaHint, String ideaContent,
			boolean onlyForSelf, boolean isOnlineBook) 
	{
		// Same Bundle as createArguments with the hint added, again stored as "" when null or
		// empty.
		Bundle bundle = createArguments(summary, ideaContent, onlyForSelf, isOnlineBook);
		bundle.putString(KEY_HINT, StringUtil.isEmpty(ideaHint) ? "" : ideaHint);
		return bundle;
	}

	/**
	 * These three methods forward host lifecycle and multi-window changes to the editor view.
	 */
	public void resumeEditor() {
		editorView.onResume();
	}

	public void pauseEditor() {
		editorView.onPause();
	}
	
	public void onMultiWindowChanged(boolean isInMultiWindowMode) {
		editorView.onMultiWindowModeChanged(isInMultiWindowMode);
	}
	
	public void setDoneListener(IdeaDoneListener ideaDoneListener) {
		doneListener = ideaDoneListener;
	}

	public interface IdeaDoneListener {
		void onIdeaDone(String ideaContent, String summary, boolean onlyForSelf);
	}

	/**
	 * Logs "idear_close" first. Example: with original "abc" and current text "abc  ", the trimmed
	 * text equals the original, so the dialog closes without asking.
	 */
	private void onCloseRequested() {
		BEvent.event("idear_close");
		if (headPopupLayout != null && headPopupLayout.getVisibility() == View.VISIBLE){
			headPopupLayout.setVisibility(View.INVISIBLE);
		} else 	if (!originalContent.equals(editText.getTextFormated().trim())) {
			showConfirmDialog(APP.getString(R.string.abandon_change), APP.getString(R.string.dialog_idea_content_close),
					R.array.alert_btn_d, new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
		}else{
			dismiss();
		}
	}

	/**
	 * Works only when the host is an ActivityBase; otherwise nothing is shown and the runnable
	 * never runs. The listener is set on the controller before showDialog, replacing any earlier
	 * one.
	 */
	public void showConfirmDialog(String title, String content, int btnShowTextArrayId, final Runnable runnable) {
		if (activity != null && activity instanceof ActivityBase) {
			((ActivityBase) activity).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
				@Override
				public void onEvent(int msg, Object obj) {
					// 11: 点击确认按钮
					if(runnable != null && msg == 11){
						runnable.run();
					}
				}
			});
			((ActivityBase) activity).getAlertDialogController().showDialog(activity, content, title,
					btnShowTextArrayId);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
		// Key, touch and trackball events are forwarded to the activity's onUserInteraction,
		// because the dialog's window gets them instead of the activity.
		notifyUserInteraction();
		return super.dispatchKeyEvent(paramKeyEvent);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
		// Any touch clears submitted, so the flag only stays true while no touch has reached the
		// dialog since the last submitIdea.
		submitted = false;
		notifyUserInteraction();
        return super.dispatchTouchEvent(paramMotionEvent);
    }

    @Override
	public boolean dispatchTrackballEvent(MotionEvent paramMotionEvent) {
		notifyUserInteraction();
		return super.dispatchTrackballEvent(paramMotionEvent);
	}
    
    private void notifyUserInteraction() {
    	activity.onUserInteraction();
    }

	@Override
	public void dismiss() {
		// Only delegates to the base dismiss; finishWithResult and the close paths all end here.
		super.dismiss();
	}
}
