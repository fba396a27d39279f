/*
 * A full-screen dialog, inflated from share_edit, for writing a note before sharing a passage. The
 * constructor inflates the layout and caches its views. onCreate fills the title, summary,
 * content, cover image and pre-filled note from an extras Bundle whose keys initBundle writes and
 * the get* helpers read. Picking the first button in the group dismisses the dialog, optionally
 * renders mScrollContainer to a cache file, and passes the note text and file path to
 * IShareEdit.onEdit.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.GroupButtonUnSelected;
import com.torbedor.iReader.ui.extension.view.ZYTitleBar;
import com.torbedor.iReader.ui.extension.view.listener.CompoundChangeListener;

public class UIShareEdit extends Dialog {

	private Activity mActivity;
	
	private int mGravity;
	
	private GroupButtonUnSelected mButtonGroup;
	
	private EditText mNoteEdit;
	
	private int mAnimStyle;
	
	/**
	 * Passed to mButtonGroup.show to choose the buttons shown in the group.
	 */
	private int mArrayId;
	
	private TextView mContentView; 
	
	private TextView mSummaryView;
	
	private IShareEdit mShareEditListener;
	
	private ZYTitleBar mTitleBar;
	
	private TextView mBookNameView;
	
	private ImageView mBookImage;
	
	private ImageView mContentImage;
	
	private LinearLayout mSummaryLayout;

	private TextView mSpeakView;// 发表想法
	
	private TextView mNoteView;// 读者笔记
	
	private FrameLayout mScrollContainer;
	
	/**
	 * Read in onCreate and again in the button listener through getScreenImage, outside any try.
	 * It should not be null; initBundle builds a suitable one.
	 */
	private Bundle mExtras;
	
	public UIShareEdit(Activity act, int arrayId, IShareEdit shareEdit, Bundle extras) {
		super(act, R.style.DialogYesDimEnabled);
		mActivity = act;
		mAnimStyle = R.style.Animation_menuAnim;
		mGravity = Gravity.BOTTOM;
		mArrayId = arrayId;
		mShareEditListener = shareEdit;
		mExtras = extras;
		// Views are looked up here, in the constructor, so the fields are set before onCreate and
		// before setIconSummaryText can be called.
		initViews(mActivity);
	}

	private void initViews(Context context){
		ViewGroup viewGroup = (ViewGroup)LayoutInflater.from(mActivity).inflate(R.layout.share_edit, null);
		setContentView(viewGroup);
		mButtonGroup = (GroupButtonUnSelected)viewGroup.findViewById(R.id.buttom_unselected);
		mNoteEdit = (EditText) viewGroup.findViewById(R.id.share_edit_note);
		mContentView = (TextView)viewGroup.findViewById(R.id.share_edit_content);
		mSummaryView = (TextView)viewGroup.findViewById(R.id.share_edit_summary);
		mTitleBar = (ZYTitleBar)viewGroup.findViewById(R.id.share_titleBar);
		mBookNameView = (TextView)viewGroup.findViewById(R.id.share_out_bookName);
		mBookImage = (ImageView)viewGroup.findViewById(R.id.share_out_image);
		mContentImage = (ImageView)viewGroup.findViewById(R.id.share_out_Content_Image);
		mScrollContainer = (FrameLayout) viewGroup.findViewById(R.id.share_out_scroll);
		mSummaryLayout = (LinearLayout)viewGroup.findViewById(R.id.edit_layout_summary);
		mSpeakView = (TextView) viewGroup.findViewById(R.id.share_speak_tv);
		mNoteView = (TextView) viewGroup.findViewById(R.id.share_note_tv);
		mNoteEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String name = mNoteEdit.getText().toString();
				if(!StringUtil.isEmpty(name)){
					((View)mSpeakView.getParent()).setVisibility(View.VISIBLE);
					mSpeakView.setText(name);
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mButtonGroup.setColorRight(mActivity.getResources().getColor(R.color.color_common_text_secondary));
		mButtonGroup.setColorLeft(mActivity.getResources().getColor(R.color.white));
		mButtonGroup.setBackgroundID(R.drawable.select_btn_selector, R.drawable.share_left_selector, R.drawable.share_left_selector);
		mButtonGroup.show(mArrayId, true);
		mButtonGroup.setCompoundChangeListener(mCompoundChangeListener);
		mTitleBar.setTitleText(R.string.share_note_remark);
		mTitleBar.setIcon(R.drawable.online_selector_return_button);
		// An exception anywhere in this block skips the remaining steps, including the back-icon
		// listener at the end.
		try {			
			String title = getTitle(mExtras);
			String summary = getSummary(mExtras);
			String content = getContent(mExtras);
	
			if(!StringUtil.isEmpty(title))
				mTitleBar.setTitleText(title);
			
			// With no summary, both the summary block and the note row are hidden. Otherwise the
			// summary goes to child 1 of mSummaryLayout; child 0 is set by setIconSummaryText.
			if(StringUtil.isEmpty(summary)){ // 读者笔记
				mSummaryLayout.setVisibility(View.GONE);
				((View)mNoteView.getParent()).setVisibility(View.GONE);
			}else{
				TextView tView = (TextView)mSummaryLayout.getChildAt(1);
				tView.setText(summary);
				mNoteView.setText(summary);
			}
			
			if(StringUtil.isEmpty(content)){
				mContentView.setVisibility(View.GONE);
			}else{
				mContentView.setText(content);
			}
			
			String picPath = getImagePath(mExtras);
			if(!StringUtil.isEmpty(picPath)){
				// The cover image is replaced only when the loader returns a bitmap that
				// BitmapUtil does not report as invalid.
				Bitmap bitmap = VolleyLoader.getInstance().get(picPath,0,0);
				if(!BitmapUtil.isInvalid(bitmap))
					mBookImage.setImageDrawable(new BitmapDrawable(bitmap));
			}
			
			if(!StringUtil.isEmpty(content)){
				// Display width minus twice 10dp; the shift by 1 doubles it. Example: a 1080px
				// display at density 3 gives 1080 - 60 = 1020px for the text bitmap.
				int imgWidth = DeviceInfor.DisplayWidth(getContext()) - (Util.dipToPixel(getContext(),10) << 1);
				mContentImage.setImageBitmap(BitmapUtil.createTextBitmap(content, Color.WHITE, mActivity.getResources().getColor(android.R.color.black), mActivity.getResources().getDimensionPixelSize(R.dimen.font_size_large__), -1, imgWidth));
			}
			
			String other = getOther(mExtras);
			if(!StringUtil.isEmpty(other)){				
				mBookNameView.setText(other);
			}
			
			String editText = getEditText(mExtras);
			if(!TextUtils.isEmpty(editText)){
				mNoteEdit.setText(editText);
				// Puts the cursor after the pre-filled text.
				mNoteEdit.setSelection(editText.length());
			}
			
			mTitleBar.setIconOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					// The back icon closes the dialog, then calls Share.recycle.
					Share.getInstance().recycle();
				}
			});
		} catch (Exception e) {}

	}
	
	/**
	 * Sets child 0 of the summary block. It can be called any time after construction, because the
	 * views are cached in the constructor.
	 */
	public void setIconSummaryText(String summary){
		((TextView)mSummaryLayout.getChildAt(0)).setText(summary);
	}
	
	private CompoundChangeListener mCompoundChangeListener = new CompoundChangeListener() {
		
		@Override
		public void onItemClick(View view, CharSequence text, int position, Object tag) {
			// The dialog is dismissed for every position, but only position 0 goes on to call
			// onEdit. With no screenshot, the file path passed on is the empty string.
			dismiss();
			String filePath = "";
			if(position == 0){
				if(getScreenImage(mExtras)){
					// The name uses this listener's hashCode, which is stable per dialog, so
					// repeated shares overwrite one file. The name has no extension.
					filePath = PATH.getCacheDir() + "screen_" + hashCode();
					// Uses the container's current on-screen size. A zero width or height makes
					// createBitmap throw, and createScreenshot then returns null.
					Bitmap bitmap = createScreenshot(mScrollContainer,mScrollContainer.getWidth(),mScrollContainer.getHeight());
					BitmapUtil.saveBitmap(bitmap, filePath);				
				}			
				mShareEditListener.onEdit(mNoteEdit.getText().toString(), filePath);
			}
		}
	};
	
    public void show() {
    	if (!isShowing()) {
    		WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
    		// -1 is MATCH_PARENT, so the dialog fills the screen in both directions.
    		localLayoutParams.height = -1;
    		localLayoutParams.width = -1;

    		localLayoutParams.gravity = mGravity;
    		getWindow().setAttributes(localLayoutParams);
    		if(mAnimStyle != 0) getWindow().setWindowAnimations(mAnimStyle);
    	}
    	
    	// Reinstalled on each show(). For the book browser, the navigation bar is closed again on
    	// both cancel and dismiss.
    	this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (null != mActivity && mActivity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(mActivity);
				}
			}
		});
    	
    	setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (null != mActivity && mActivity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(mActivity);
				}
				
			}
		});
		super.show();
    }
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
		notifyUserInteraction();
		return super.dispatchKeyEvent(paramKeyEvent);
	}

	public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
		notifyUserInteraction();
		return super.dispatchTouchEvent(paramMotionEvent);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent paramMotionEvent) {
		notifyUserInteraction();
		return super.dispatchTrackballEvent(paramMotionEvent);
	}

	private void notifyUserInteraction() {
		mActivity.onUserInteraction();
	}

	// 将视图绘制为位图
	private Bitmap createScreenshot(View v, int width, int height) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			v.draw(c);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public String getTitle(Bundle bundle){
		return bundle.getString("Title");
	}
	
	public String getContent(Bundle bundle){
		return bundle.getString("Content");
	}
	
	public String getSummary(Bundle bundle){
		return bundle.getString("Summary");
	}
	
	public String getOther(Bundle bundle){
		return bundle.getString("Other");
	}
	
	public String getEditText(Bundle bundle){
		return bundle.getString("EditText");
	}
	
	public String getImagePath(Bundle bundle){
		return bundle.getString("ImagePath");
	}
	
	public boolean getScreenImage(Bundle bundle){
		return bundle.getBoolean("ScreenImage",false);
	}
	
	/**
	 * Empty text values are stored as "", so the getters return "" rather than null for a bundle
	 * built here. EditText is checked with TextUtils.isEmpty, so only null or length 0 is
	 * replaced.
	 */
	public static Bundle initBundle(String title,String content,String summary,String imagePath,String other,String editText,boolean isScreen){
		Bundle bd = new Bundle();
		bd.putString("Title", StringUtil.isEmpty(title) ? "" : title);
		bd.putString("Content", StringUtil.isEmpty(content) ? "" : content);
		bd.putString("Summary", StringUtil.isEmpty(summary) ? "" : summary);
		bd.putString("ImagePath", StringUtil.isEmpty(imagePath) ? "" : imagePath);
		bd.putString("Other", StringUtil.isEmpty(other) ? "" : other);
		bd.putBoolean("ScreenImage", isScreen);
		bd.putString("EditText", TextUtils.isEmpty(editText) ? "" : editText);
		return bd;		
	}
	
}
