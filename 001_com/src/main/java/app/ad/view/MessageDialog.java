/*
 * Builds a simple dialog in code with an optional title, an optional message and a row of text
 * buttons. Setters store the text and button arrays in fields. show clears rootLayout, rebuilds
 * every view from those fields through buildViews, and then sizes and places the window from
 * gravity and the stored width and height before it first appears. Button taps go through one
 * shared handler, which reads each button's id from its tag and passes it to the listener set by
 * setButtonClickListener.
 */
package app.ad.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import app.util.DeviceUtils;

public class MessageDialog extends Dialog {

	protected Context context;
	
	protected LinearLayout rootLayout;
	protected LinearLayout titleLayout;
	protected LinearLayout messageLayout;
	protected LinearLayout buttonLayout;
	
	protected TextView titleView;
	protected TextView messageView;
	
	/**
	 * Set only by setTitle and setMessage with non-empty text; buildViews hides the matching
	 * section while it is false.
	 */
	protected boolean hasTitle;
	protected boolean hasMessage;
	
	/**
	 * Paired with buttonNames by index; setButtons stores both arrays as given.
	 */
	protected int[] buttonIds;
	protected String[] buttonNames;
	
	protected String title;
	protected String message;
	
	/**
	 * Set to CENTER by init; show makes the window wrap its content when centred and fill the
	 * width otherwise, unless dialogWidth is set.
	 */
	protected int gravity;
	protected int animStyle;
	
	/**
	 * 0 lets show choose the width from gravity.
	 */
	private int dialogWidth;
	// 0 表示自动缩放
	private int dialogHeight;
	
	private DialogInterface.OnClickListener buttonListener;
	
	public MessageDialog(Context context)
	{
		super(context);
		init(context);
	}
	
	public MessageDialog(Context context, int theme)
	{
		super(context, theme);
		init(context);
	}

	/**
	 * Runs from both constructors; the title feature is requested before any content is added, and
	 * the root layout gets a fixed width of 280 dp.
	 */
	protected void init(Context context)
	{
		this.gravity = Gravity.CENTER;
		this.context = context;
		
		// A failure here is ignored so that construction continues.
		try {setCanceledOnTouchOutside(true);}catch(Exception e) {}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.rootLayout = new LinearLayout(context);
		LayoutParams lpRoot = new LayoutParams(DeviceUtils.dipToPx(context, 280), LayoutParams.WRAP_CONTENT);
		addContentView(rootLayout, lpRoot);
	}
	
	@SuppressLint("RtlHardcoded")
	protected void buildViews(Context context)
	{
		this.titleLayout = new LinearLayout(context);
		this.messageLayout = new LinearLayout(context);
		this.buttonLayout = new LinearLayout(context);
		
		this.titleView = new TextView(context);
		this.messageView = new TextView(context);
		
		LayoutParams lpFW = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams lpCenter = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams lpButtom = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		lpCenter.gravity = Gravity.CENTER;
		lpButtom.gravity = Gravity.CENTER;
		
		this.rootLayout.setOrientation(LinearLayout.VERTICAL);
		this.titleLayout.setOrientation(LinearLayout.VERTICAL);
		this.messageLayout.setOrientation(LinearLayout.VERTICAL);
		this.buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// From KitKat on, each view gets its own copy of lpFW so its gravity and margins stay
		// apart.
		LayoutParams lpTitle = lpFW;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			lpTitle = new LayoutParams(lpFW);
		}
		lpTitle.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		lpTitle.leftMargin = DeviceUtils.dipToPx(context, 10);
		this.titleView.setLayoutParams(lpTitle);
		this.titleView.setPadding(0, DeviceUtils.dipToPx(context, 8), 0, DeviceUtils.dipToPx(context, 8));
		this.titleView.setSingleLine();
		this.titleView.setTextColor(0xffe8554d);
		this.titleView.setTextSize(16);
		this.titleView.setText(TextUtils.isEmpty(title) ? "" : title);
		
		LayoutParams lpMessage = lpFW;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			lpMessage = new LayoutParams(lpFW);
		}
		lpMessage.gravity = Gravity.CENTER;
		lpMessage.leftMargin = DeviceUtils.dipToPx(context, 20);
		lpMessage.rightMargin = lpMessage.leftMargin;
		this.messageView.setLayoutParams(lpMessage);
		this.messageView.setPadding(0, DeviceUtils.dipToPx(context, 10), 0, 
				DeviceUtils.dipToPx(context, 10));
		this.messageView.setTextColor(0xff333333);
		this.messageView.setTextSize(16);
		this.messageView.setText(TextUtils.isEmpty(message) ? "" : message);
		
		LayoutParams lpButton = lpFW;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			lpButton = new LayoutParams(lpFW);
		}
		lpButton.gravity = Gravity.CENTER;
		// Weight 1 splits the row evenly among the buttons.
		lpButton.weight = 1;
		lpButton.leftMargin = DeviceUtils.dipToPx(context, 10);
		lpButton.rightMargin = lpButton.leftMargin;
		
		if (buttonIds != null && buttonNames != null)
		{
			// Stops at the shorter of the two arrays and skips empty names, so ids stay matched to
			// names by index; e.g. ids {1,2,3} with names {"OK",""} give one button tagged 1.
			for (int i=0; i< buttonIds.length; i++)
			{
				if (i >= buttonNames.length)
					break;
				if (!TextUtils.isEmpty(buttonNames[i]))
				{
					TextView button = new TextView(context);
					button.setLayoutParams(lpButton);
					button.setText(buttonNames[i]);
					button.setGravity(Gravity.CENTER);
					button.setPadding(0, DeviceUtils.dipToPx(context, 10),
							0, DeviceUtils.dipToPx(context, 10));
					// The id is stored as an Integer tag, which buttonClickHandler checks before
					// calling the listener.
					button.setTag(buttonIds[i]);
					button.setTextColor(0xff333333);
					if (buttonClickHandler != null)
						button.setOnClickListener(buttonClickHandler);
					buttonLayout.addView(button);
				}
			}
		}
		
		titleLayout.addView(titleView);
		messageLayout.addView(messageView);
		rootLayout.addView(titleLayout);
		rootLayout.addView(messageLayout);
		rootLayout.addView(buttonLayout);
		
		rootLayout.setBackgroundColor(0xffffffff);
		
		if (!hasTitle)
			titleLayout.setVisibility(View.GONE);
		
		if (!hasMessage)
			messageLayout.setVisibility(View.GONE);
	}
	
	public void setButtons(int[] buttonIds, String[] buttonNames)
	{
		this.buttonIds = buttonIds;
		this.buttonNames = buttonNames;
	}
	
	/**
	 * Calls buildViews on every call, replacing any views a previous call added to rootLayout.
	 */
	@Override
	public void show() {
		rootLayout.removeAllViews();
		buildViews(context);
		
		// Window size, gravity and animation are applied only when the dialog is not yet showing;
		// a call while it is visible only rebuilds the content.
		if (!isShowing())
		{
			WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
			if (dialogWidth != 0)
				localLayoutParams.width = dialogWidth;
			else
				localLayoutParams.width = gravity == Gravity.CENTER ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
			
			if (dialogHeight != 0)
				localLayoutParams.height = dialogHeight;
			else
				localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                
			localLayoutParams.gravity = gravity;
			this.getWindow().setAttributes(localLayoutParams);
			
			// An animation style that cannot be applied is printed, and the dialog is still shown.
			try{
				if(animStyle != 0)
				{
					this.getWindow().setWindowAnimations(animStyle);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		super.show();
	}
	
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		
		// An empty title leaves the stored title and hasTitle unchanged, so it cannot hide a title
		// set earlier.
		if (!TextUtils.isEmpty(title))
		{
			// Stored as plain text; the title view below keeps any styling.
			this.title = title.toString();
			this.hasTitle = true;
			
			// The views exist only after the first show; before that the text waits in the fields
			// for buildViews.
			if (titleLayout != null)
				titleLayout.setVisibility(View.VISIBLE);
			
			if (titleView != null)
				titleView.setText(title);
		}
	}
	
	public void setMessage(String message)
	{
		// Follows the same rules as setTitle: empty text is ignored, and before the first show
		// only the fields change.
		if (!TextUtils.isEmpty(message))
		{
			this.message = message;
			this.hasMessage = true;
			
			if (messageLayout != null)
				messageLayout.setVisibility(View.VISIBLE);
			
			if (messageView != null)
				messageView.setText(message);
		}
	}
	
	public void setButtonClickListener(DialogInterface.OnClickListener clickListener)
	{
		// Read at click time, so it can be set before or after show.
		this.buttonListener = clickListener;
	}
	
	/**
	 * Ignores views without an Integer tag; otherwise passes this dialog and the tag as the which
	 * argument.
	 */
	private View.OnClickListener buttonClickHandler = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			if (obj != null && obj instanceof Integer)
			{
				if (buttonListener != null)
				{
					buttonListener.onClick(MessageDialog.this, ((Integer)obj).intValue());
				}
			}
		}
    };
}
