/*
 * Builds the reading-settings popup, which has a font-size stepper, a traditional-Chinese toggle,
 * rows of theme and style thumbnails, and a vertical-layout toggle, all laid out across a two-page
 * pager. Callers set the book in the constructor, then call setSummaryMap, setUserSet, setListener
 * and setListenerStyleItem before build, because build reads the maps, the user's choices and the
 * starting font size. Taps update the selection state of the thumbnails and report changes through
 * ListenerFont and StyleItemListener. Font-size changes are debounced through a Handler, so the
 * listener sees only the latest size.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorEventHelper;
import com.torbedor.iReader.View.box.IreaderViewPager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.FontConfig;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.DayTheme;
import com.torbedor.iReader.read.Config.OrderedItem;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;
import com.torbedor.iReader.ui.extension.view.TextViewAutoSize;
import com.torbedor.iReader.ui.extension.view.listener.StyleItemListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class WindowReadFont extends WindowBase
{
	/**
	 * Index of the selected style thumbnail in styleContainer, read by scrollStyle.
	 */
	private int selectedStyleIndex;
	/**
	 * Index of the selected theme thumbnail in themeContainer, set in addThemeItems and
	 * changeThemeSelected and read by scrollTheme.
	 */
	private int selectedThemeIndex;
	// Last shown settings page, kept across window instances
	public static int gLastItemIndex = 0;
	private ViewGroup tabContainer;
	private BaseBook book;
	/**
	 * True when the language toggle is on; build sets it from languageMode, where 1 means
	 * traditional Chinese.
	 */
	private boolean traditionalChinese = false;
	private WindowReadType readTypeWindow;//样式
	private FrameLayout themeFrame;
	private FrameLayout styleFrame;
	private TextViewAutoSize autoSizeText;
	private View gotoFontView;
	private View themeMoreView;
	private View styleMoreView;
	
	
	/**
	 * Passed with the chosen item to StyleItemListener.onConfigItemChanged to say which kind of
	 * setting changed.
	 */
	public static final int CHANGE_THEME = 1;
	public static final int CHANGE_STYLE = 2;

	/**
	 * Value 1 turns the traditional-Chinese toggle on in build; any other value leaves it off.
	 */
	private int languageMode = 0;
	private TextView languageView;
	/**
	 * Value 0 leaves the vertical toggle inert, 1 means horizontal and 2 means vertical; the click
	 * handlers move between 1 and 2.
	 */
	private int layoutMode = 1;
	private ImageView verticalLayoutView;

	/**
	 * The 'what' value of the debounced message that makes messageHandler report fontSize to
	 * fontListener.
	 */
	private static final int MSG_CHANGE_FONT_SIZE = 3;
	/**
	 * Current font size shown in fontSizeText; setListener seeds it, and onAjust keeps it within
	 * minFontSize..maxFontSize.
	 */
	private int fontSize;
	private ImageView fontSizeAdd;
	private ImageView fontSizeMinus;
	private TextView fontSizeText;

	/**
	 * Pixel bounds for fontSize, computed in build from the screen type and a length in inches.
	 */
	private int maxFontSize;
	private int minFontSize;

	private ListenerFont fontListener;
	private ViewGroup themeContainer;
	private ViewGroup styleContainer;
	private Map<String,OrderedItem> themeSummaries;
	private Map<String,OrderedItem> styleSummaries;
	private List<String> fontList;
	private String userTheme;
	private String userStyle;
	private String userLayout;
	private StyleItemListener styleItemListener;
	private Map<String,OrderedItem> layoutSummaries;
	private AlphaAnimation enterAnimation;
	private IreaderViewPager styleViewPager;
	/**
	 * The style whose name matches the default string; the layout toggle reapplies it when
	 * switching to or staying in vertical mode.
	 */
	private OrderedItem defaultStyle;

	public WindowReadFont(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public WindowReadFont(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * This is the only constructor that sets book and creates readTypeWindow; build needs both,
	 * since it dereferences book and readTypeWindow.
	 */
	public WindowReadFont(Context context, BaseBook book,int languageMode, int layoutMode)
	{
		super(context);
		this.book = book;
		this.languageMode = languageMode;
		this.layoutMode = layoutMode;
		readTypeWindow = new WindowReadType(context, book);
	}

	@Override
	public void build(int mBack)
	{
		super.build(mBack);
		enableAnimation();
		ViewGroup viewGroup = (ViewGroup) mInflater
				.inflate(R.layout.pop_font_style_setting, null);
		// The 20 and 60 are replaced in every branch of the switch below, so the bounds always
		// come from the screen type.
		minFontSize = 20;
		maxFontSize = 60;
		switch (DeviceInfor.mScreenType) {
        	case PHONE:
        		minFontSize = Util.inToPixel(APP.getAppContext(), 0.08f);
        		maxFontSize = Util.inToPixel(APP.getAppContext(), 0.42f);
        		break;
        	case PAD:
        		minFontSize = Util.inToPixel(APP.getAppContext(), 0.15f);
        		maxFontSize = Util.inToPixel(APP.getAppContext(), 0.6f);
        		break;
           	default:
           		minFontSize = Util.inToPixel(APP.getAppContext(), 0.08f);
           		maxFontSize = Util.inToPixel(APP.getAppContext(), 0.42f);
        		break;
        }
		tabContainer = (ViewGroup) viewGroup.findViewById(R.id.pop_font_style_setting_tab);
		styleViewPager = (IreaderViewPager) viewGroup.findViewById(R.id.setting_scroll_h);
		// Reopens on the page that was showing when a previous instance was last used.
		styleViewPager.setCurrentItem(gLastItemIndex, false);
		// Adds a 10 dp left inset only when DisplayUtil says the screen needs it.
		styleViewPager.setPadding((DisplayUtil.needsLeftPadding()) ? Util.dipToPixelRounded(10):0,0,0,0);
		styleViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Only a scroll with a real offset counts, so the app is messaged only while the
				// user drags between pages and the guide is still due.
				if (positionOffset > 0 && GuideHelper.shouldShowGuide("guideOld19")) {
					Message msg = Message.obtain();
	                   msg.what = 910034;
	                   APP.sendMessage(msg);
				}
				
			}
			@Override
			public void onPageSelected(int position) {
				// Stored in the static field so the next window starts on this page.
				gLastItemIndex = position;
				TextView item1 = (TextView) tabContainer.getChildAt(0);
				TextView item2 = (TextView) tabContainer.getChildAt(1);
				Drawable other = APP.getResources().getDrawable(
						R.drawable.menu_page_other_icon);
				// Only the first two tab children are handled: the current page shows its 1-based
				// number on the current-page icon, and the other shows the plain icon sized to the
				// drawable.
				if (position == 0) {
					item1.setText("1");
					item1.setBackgroundResource(R.drawable.menu_page_curr_icon);
					item2.setText(null);
					item2.setBackgroundDrawable(other);
					item2.setWidth(other.getIntrinsicWidth());
					item2.setHeight(other.getIntrinsicHeight());
				} else if (position == 1) {
					item1.setText(null);
					item1.setBackgroundDrawable(other);
					item1.setWidth(other.getIntrinsicWidth());
					item1.setHeight(other.getIntrinsicHeight());
					item2.setText("2");
					item2.setBackgroundResource(R.drawable.menu_page_curr_icon);
				}

				
				// The exposure event reports the page as 1-based, so position 0 is sent as "1".
				if (book != null && book.getBookItem() != null) {
					BehaviorEventHelper.showWindowExpose(
							book.getBookItem().mName,
							book.getBookItem().mBookID + "", (position + 1) + "");
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
	
			}
		});
		
		readTypeWindow.buildView((LinearLayout) viewGroup.findViewById(R.id.menu_read_type_ll));
		fontList = FontConfig.getInstance().getFontList();
		// Widens the lower bound by 5 pixels but never lets it fall to zero or below; for example
		// 30 becomes 25, and 3 would give -2, so 5 is used instead.
		minFontSize = minFontSize - 5 <= 0 ? 5 : minFontSize - 5;
		fontSizeText = (TextView) viewGroup.findViewById(R.id.font_size_current);
		fontSizeMinus = (ImageView) viewGroup.findViewById(R.id.font_size_minus);
		fontSizeAdd = (ImageView) viewGroup.findViewById(R.id.font_size_add);
		fontSizeMinus.setOnClickListener(buttonClickListener);
		fontSizeAdd.setOnClickListener(buttonClickListener);
		fontSizeMinus.setOnLongClickListener(fontSizeLongClickListener);
		fontSizeAdd.setOnLongClickListener(fontSizeLongClickListener);
		// Shows the size given to setListener, which must already be set.
		showFontSize(fontSize);
		gotoFontView = viewGroup.findViewById(R.id.goto_font_textview);
        gotoFontView.setOnClickListener(buttonClickListener);
        Util.setContentDesc(gotoFontView,"font_button");
		traditionalChinese = languageMode == 1;
		languageView = (TextView)viewGroup.findViewById(R.id.read_style_language);
		languageView.setOnClickListener(buttonClickListener);
		// The selected state, the text color and the accessibility description all follow the same
		// flag, so the toggle starts out matching languageMode.
		if (traditionalChinese) {
			languageView.setSelected(true);
			languageView.setTextColor(Color.parseColor("#e8554d"));
			Util.setContentDesc(languageView,"traditional_chinese/on");
		}else {
			languageView.setSelected(false);
			languageView.setTextColor(Color.parseColor("#999999"));
			Util.setContentDesc(languageView, "traditional_chinese/off");
		}
		themeContainer = (ViewGroup)viewGroup.findViewById(R.id.read_Theme);
		styleContainer = (ViewGroup)viewGroup.findViewById(R.id.read_Style);
		themeMoreView = viewGroup.findViewById(R.id.read_Theme_more_cb);
		styleMoreView = viewGroup.findViewById(R.id.read_style_more_cb);
		Util.setContentDesc(styleMoreView, "more_spacing_settings");
		Util.setContentDesc(themeMoreView, "more_color_settings");
		Context mContext = getContext();
		// Theme items are added before style items, and the style pass reads styleMoreView's
		// state, which addStyleItems itself sets.
		addThemeItems(mContext);
		addStyleItems(mContext);
		addButtom(viewGroup);
		
	}

	/**
	 * Inserts one ImageStyleView per theme at indices 0, 1, 2 and so on, ahead of any children the
	 * layout already holds in themeContainer, so thumbnails appear in the map's iteration order.
	 * Does nothing if setSummaryMap gave no theme map.
	 */
	private void addThemeItems(Context mContext) {
	    if (themeSummaries != null) {
	        int index = 0;
	        ImageStyleView style;
	        Iterator<Entry<String, OrderedItem>> iter = themeSummaries
	                .entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, OrderedItem> entry = iter.next();
                OrderedItem summary = entry.getValue();
                LOG.I("LOG","summary:"+summary.name+" "+summary.thumb);
                // A theme counts as selected when its thumb equals the userTheme passed to
                // setUserSet.
                boolean select = summary.thumb.equals(userTheme);
                if (!TextUtils.isEmpty(summary.thumb)) {
                    // A user-defined theme gets no thumbnail; instead it is bound to the separate
                    // "more" view through its tag and the same click listener.
                    if (summary.thumb.startsWith("theme_user")) {
                        themeMoreView.setTag(summary);
                        themeMoreView.setSelected(select);
                        themeMoreView
                                .setOnClickListener(themeClickListener);
                    } else {
                        style = new ImageStyleView(mContext);
                        DayTheme dayTheme = DayTheme.load(summary.thumb);
                        Bitmap bg = null;
                        // The thumbnail bitmap is fetched through VolleyLoader only when the item
                        // has a path.
                        if (!StringUtil.isEmpty(summary.path)) {
                        	bg = VolleyLoader.getInstance().get(APP.getAppContext(), summary.path);
                        }
                                
                        // No thumbnail bitmap: fall back to the theme's background image
                        if (bg == null && dayTheme.useBgImg) {
                        	bg = VolleyLoader.getInstance().get(APP.getAppContext(), dayTheme.bgImgPath);
                            if (bg != null) {
                                style.setBitmap(bg, true);
                            }
                        }
                       
                        // Thumbnails always get type 3 and the theme's background color, whether
                        // or not a bitmap was found.
                        style.setType(3);
                        style.setColor(dayTheme.bgColor);
                       
                        style.setIsSelect(select);
                        if (select) {
                            selectedThemeIndex = index;
                        }

                        // Thumbnails are 40 dp wide on screens with density up to 1.5 and 48 dp
                        // wide above that; the height comes from the menu_setting_item_height
                        // dimension.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(APP
                                    .getResources().getDisplayMetrics().density <= 1.5 ? Util
                                    .dipToPixelRounded(getContext(), 40) : Util
                                    .dipToPixelRounded(getContext(), 48), APP.getResources()
                                    .getDimensionPixelSize(R.dimen.menu_setting_item_height));
                        style.setTag(summary);
                        style.setOnClickListener(themeClickListener);
                        themeContainer.addView(style, index, params);
                        // The index is increased before the description is built, so descriptions
                        // are numbered from 1: bgcolor_1, bgcolor_2, and so on.
                        index++;
                        Util.setContentDesc(style, "bgcolor_"+index);
                    }
                }
            }
        }
	}
	
	/**
	 * Adds a thumbnail for each style with a recognised name, then appends the vertical-layout
	 * toggle right after them. Every thumbnail shares one set of layout params, centred.
	 */
	private void addStyleItems(Context mContext) {
        int index = 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(APP.getResources()
                .getDisplayMetrics().density <= 1.5 ? Util.dipToPixelRounded(getContext(),
                40) : Util.dipToPixelRounded(getContext(), 48), APP.getResources()
                .getDimensionPixelSize(R.dimen.menu_setting_item_height));
	    params.gravity = Gravity.CENTER;
	    if (styleSummaries != null) {
            Iterator<Entry<String, OrderedItem>> iter = styleSummaries.entrySet()
                    .iterator();
            while (iter.hasNext()) {
                Entry<String, OrderedItem> entry = iter.next();
                OrderedItem summary = entry.getValue();

                // The meaning is inverted here: select is true when this style is not the user's
                // current style, so !select marks the chosen one.
                boolean select = !summary.thumb.equals(userStyle);
                int resId = -1;
                // The item's name is resolved through APP.getString, falling back to the
                // default-style string, and then compared with the localized names below.
                String name = APP.getString(summary.name, APP.getString(R.string.def));
                if (summary.thumb.startsWith("theme_user")) {
                    styleMoreView.setTag(summary);
                    styleMoreView.setSelected(!select);
                    styleMoreView.setOnClickListener(styleClickListener);
                } else {
                	 ImageView imageView = null;
                    // Only the four names matched here get a view; any other style is skipped
                    // without using up an index.
                    if (name.equals(APP.getString(R.string.publish))) {
                        resId = R.drawable.read_style_jingpin;
                        imageView = new ImageView(getContext());
                        imageView.setImageResource(resId);
                        imageView.setScaleType(ScaleType.CENTER_INSIDE);
                        imageView.setBackgroundResource(R.drawable.shape_read_font_bg);
                    } else if (name.equals(APP.getString(R.string.web))) {
                        resId = R.drawable.read_style_wangwen;
                        imageView = new ImageView(getContext());
                        imageView.setScaleType(ScaleType.CENTER_INSIDE);
                        imageView.setImageResource(resId);
                        imageView.setBackgroundResource(R.drawable.shape_read_font_bg);
                    } else if (name.equals(APP.getString(R.string.fresh))) {
                        resId = R.drawable.read_style_qingshuang;
                        imageView = new ImageView(getContext());
                        imageView.setScaleType(ScaleType.CENTER_INSIDE);
                        imageView.setImageResource(resId);
                        imageView.setBackgroundResource(R.drawable.shape_read_font_bg);
                    } else if (name.equals(APP.getString(R.string.def))) {
                        resId = R.drawable.read_style_default;
                        // Remembered so the layout toggle can switch back to this style later.
                        defaultStyle = summary;
                        imageView = new ImageView(getContext());
                        imageView.setScaleType(ScaleType.CENTER_INSIDE);
                        imageView.setImageResource(resId);
                        imageView.setBackgroundResource(R.drawable.shape_read_font_bg);
                    }
                    if (imageView != null) {
                    	// In vertical mode, on a book that supports paging, no style thumbnail is
                    	// shown as selected.
                    	if (book.isPagingSupported() && layoutMode == 2) {
                    		select = true;
                    	}
                    	imageView.setSelected(!select);
                        if (!select) {
                            selectedStyleIndex = index;
                        }
                            
                        imageView.setTag(summary);
                        imageView.setOnClickListener(styleClickListener);
                        styleContainer.addView(imageView, index, params);
                        index++;
                        // The description carries a 1-based position, with /on for the chosen
                        // style and /off for the rest.
                        Util.setContentDesc(imageView,"horizontal_spacing_"+index+(select?"/off":"/on"));
                    }
                }
            }
        }
	     // The toggle is inserted right after the thumbnails. changeStyleSelected and the toggle
	     // handler therefore skip the last two children when they walk the thumbnails.
	     verticalLayoutView = new ImageView(getContext());
	    verticalLayoutView.setId(R.id.read_style_h_v_layout);
	    verticalLayoutView.setImageResource(R.drawable.read_style_vertical);
	    verticalLayoutView.setScaleType(ScaleType.CENTER_INSIDE);
	    verticalLayoutView.setBackgroundResource(R.drawable.shape_read_font_bg);
	    verticalLayoutView.setOnClickListener(buttonClickListener);
        boolean vertical;
        // Mode 0 and mode 1 both show the toggle as off. Mode 2 shows it on, unless the
        // user-defined style is selected.
        if (layoutMode == 0) {
            vertical = false;
        } else {
            if (layoutMode == 1) {
                vertical = false;
                Util.setContentDesc(verticalLayoutView,"vertical_layout/off");
            } else {
            	boolean selectMoreStyle = styleMoreView.isSelected();
            	if (!selectMoreStyle) {
            		vertical = true;
            	Util.setContentDesc(verticalLayoutView,"vertical_layout/on");
            	}else {
            		vertical = false;
            		Util.setContentDesc(verticalLayoutView,"vertical_layout/off");
            	}
            }
        }

        verticalLayoutView.setSelected(vertical);
	    styleContainer.addView(verticalLayoutView, index, params);
	    // Books without paging support get a dimmed toggle that cannot be clicked; setAlpha(int)
	    // takes 0..255, so 51 is about one fifth opacity.
	    if (!book.isPagingSupported()) {
	    	verticalLayoutView.setOnClickListener(null);
            verticalLayoutView.setAlpha(51);
            verticalLayoutView.setEnabled(false);
            Util.setContentDesc(verticalLayoutView, "vertical_layout/off");
        }
	}
	
	private void showFontSize(int fontSize)
	{
		fontSizeText.setText(String.valueOf(fontSize));
	}

	/**
	 * Adds deta to fontSize and clamps the result to the bounds, returning true when clamping
	 * happened. For example, with fontSize 25, minFontSize 25 and deta -1, the new size is 24,
	 * which is clamped to 25, and true is returned.
	 */
	protected boolean onAjust(int deta)
	{
		boolean reachLimit = false;
		int newSize = fontSize + deta;
		if (newSize > maxFontSize)
		{
			newSize = maxFontSize;
			reachLimit = true;
		} else if (newSize < minFontSize)
		{
			newSize = minFontSize;
			reachLimit = true;
		}
		fontSize = newSize;
		showFontSize(fontSize);
		return reachLimit;
	}

	/**
	 * Cancels any pending report before queuing a new one 100 ms later, so a burst of taps reaches
	 * the listener as one call carrying the last size.
	 */
	private void scheduleFontSizeRefresh()
	{
		messageHandler.removeMessages(MSG_CHANGE_FONT_SIZE);
		messageHandler.sendEmptyMessageDelayed(MSG_CHANGE_FONT_SIZE, 100);
	}

	private OnLongClickListener fontSizeLongClickListener = new OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			if (v == fontSizeMinus)
				adjustFontSizeRepeatedly(v, -1);
			else if (v == fontSizeAdd)
				adjustFontSizeRepeatedly(v, 1);
			// Returning true consumes the long press, so releasing the button does not also fire
			// the click handler's single step.
			return true;
		}
	};

	/**
	 * Uses the looper of the thread that created the view. When it delivers the message, it passes
	 * whatever fontSize holds at that moment.
	 */
	private Handler messageHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			case MSG_CHANGE_FONT_SIZE:
				if(fontListener != null)
					fontListener.onChangeFontSize(fontSize);
				break;
			}
		}
	};

	/**
	 * Must be called before build, because build shows this size and the font-size buttons depend
	 * on the listener.
	 */
	public void setListener(int size, ListenerFont fontListener)
	{
		fontSize = size;
		this.fontListener = fontListener;
	}

	/**
	 * Steps once, then reposts itself every 100 ms while the view stays pressed. After release it
	 * schedules a single listener report. Hitting a bound only clamps the value; no toast is shown
	 * on this path.
	 */
	private void adjustFontSizeRepeatedly(final View view, final int aliquot)
	{
		onAjust(aliquot);
		if (view.isPressed())
		{
			messageHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					adjustFontSizeRepeatedly(view, aliquot);
				}
			}, 100);
		} else
			scheduleFontSizeRefresh();
	}
	
	private OnClickListener buttonClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.read_style_language)
            {
                if (fontListener != null)
                {
                    // The flag flips before the listener is asked. The indicator's color, selected
                    // state and description change only when changeLanguage returns true.
                    if (traditionalChinese)
                    {
                        traditionalChinese = false;
                        if(fontListener.changeLanguage(traditionalChinese))
                        {
                            languageView.setTextColor(Color.parseColor("#999999"));
                            languageView.setSelected(false);
                            Util.setContentDesc(languageView, "traditional_chinese/off");
                        }
                    } else
                    {
                        traditionalChinese = true;
                        if(fontListener.changeLanguage(traditionalChinese))
                        {
                            languageView.setTextColor(Color.parseColor("#e8554d"));
                            languageView.setSelected(true);
                            Util.setContentDesc(languageView, "traditional_chinese/on");
                        }
                    }
                }
            }else if (v.getId() == R.id.goto_font_textview) {
            	BEvent.event("Typeface1");
            	fontListener.tryLoadFont();
            }else if (v.getId() == R.id.read_style_h_v_layout) {
                if (fontListener != null)
                {
                	// Mode 0 means the layout cannot be switched, so the tap is ignored.
                	if (layoutMode == 0) {
                		return;
					}
                    // Going from horizontal to vertical asks the listener first. On success it
                    // clears every style thumbnail and the "more" view, then reports the default
                    // style as the new style.
                    if (layoutMode == 1)
                    {
                        layoutMode = 2;
                        if(fontListener.changeHVLayout(true))
                        {
                            verticalLayoutView.setSelected(true);
                            Util.setContentDesc(verticalLayoutView, "vertical_layout/on");
                            for (int i = 0;i < styleContainer.getChildCount()-2;i++) {
                            	View childAt = styleContainer.getChildAt(i);
                            	childAt.setSelected(false);
                            	
                            }
                            styleMoreView.setSelected(false);
                            if (styleItemListener != null)
                            {
                                styleItemListener.onConfigItemChanged(defaultStyle,
                                        WindowReadFont.CHANGE_STYLE);
                            }
                        }
                    } else
                    {
                        // Already vertical: the default style is reported again only if the saved
                        // config's current style differs from it.
                        if (defaultStyle != null)
                        {
                            String pathStyle = ConfigMgr.getInstance().getReadConfig().mUseStyle;
                            if (!pathStyle.equals(defaultStyle.thumb))
                            {
                                if (styleItemListener != null)
                                {
                                    styleItemListener.onConfigItemChanged(defaultStyle,
                                    		WindowReadFont.CHANGE_STYLE);
                                }
                                verticalLayoutView.setSelected(true);
                                Util.setContentDesc(verticalLayoutView, "vertical_layout/false");
                                styleMoreView.setSelected(false);
                            }
                        }
                    }
                }
            }else if(v.getId() == R.id.font_size_minus)
	        {
	            // At a bound the user sees a toast and no report is scheduled, since the size did
	            // not change.
	            boolean limit = onAjust(-1);
	            if (limit)
	            {
	            	APP.showToast(R.string.toast_font_reach_min);
	            }else {
					scheduleFontSizeRefresh();
				}
	        }else if(v.getId() == R.id.font_size_add)
	        {
	            boolean limit = onAjust(1);
	            if (limit)
	            {
	            	
	            	APP.showToast(R.string.toast_font_reach_max);
	            }else {
					scheduleFontSizeRefresh();
				}
	        }
        }
    };

	/**
	 * The three maps must be set before build. getStyle2Layout reads the layouts map.
	 */
	public void setSummaryMap(Map<String, OrderedItem> themes,
			Map<String, OrderedItem> styles, Map<String, OrderedItem> layouts) {
		this.styleSummaries = styles;
		this.themeSummaries = themes;
		this.layoutSummaries = layouts;
	}

	/**
	 * Returns the first layout item whose thumb equals styleThumb, or null when none matches. It
	 * needs a non-null layouts map from setSummaryMap.
	 */
	public OrderedItem getStyle2Layout(String styleThumb) {
		OrderedItem result = null;
		Iterator<Entry<String, OrderedItem>> iter = layoutSummaries.entrySet().iterator();
		OrderedItem summary;
		while (iter.hasNext()) {
			Entry<String, OrderedItem> entry = iter.next();
			summary = entry.getValue();
			if (styleThumb.equals(summary.thumb)) {
				result = summary;
				break;
			}
		}
		return result;
	}

	/**
	 * These values decide which theme and style thumbnails start out selected when build runs.
	 */
	public void setUserSet(String theme, String layout, String style) {
		this.userStyle = style;
		this.userLayout = layout;
		this.userTheme = theme;
	}
	
	private OnClickListener themeClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // A tap on the "more" view sends its tagged user theme to the listener without
            // changing which thumbnail is marked.
            OrderedItem summary = (OrderedItem) v.getTag();
            if (v != themeMoreView)
            {
            	changeThemeSelected(summary);
            }
            // The auto-brightness setting is saved before the listener runs and written back
            // afterwards, so applying a theme cannot change it. The activity's brightness is then
            // reapplied from the config, which assumes the context is an ActivityBase.
            boolean enableAutoBrightness = ConfigMgr.getInstance()
                    .getReadConfig().mEnableAutoBrightness;
            if (null != styleItemListener)
            {
                styleItemListener.onConfigItemChanged(
                		summary, WindowReadFont.CHANGE_THEME);
            }
            ConfigMgr.getInstance().getReadConfig()
                    .enableAutoBrightness(enableAutoBrightness);
            ((ActivityBase) getContext()).setBrightnessToConfig();
        }
    
    };

	public void setListenerStyleItem(StyleItemListener styleItemListener) {
		this.styleItemListener = styleItemListener;
	}
	
	private OnClickListener styleClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Like the theme listener: thumbnails update their selection first, then the listener
            // gets the tagged item.
            OrderedItem summary = (OrderedItem) v.getTag();
            if (v != styleMoreView)
            {
            	changeStyleSelected(summary);
            }
            if (null != styleItemListener)
            {
                styleItemListener.onConfigItemChanged(summary,WindowReadFont.CHANGE_STYLE);
            }
        }
    
    };
	
	/**
	 * Marks the thumbnail whose thumb matches summary, and records its index for scrollTheme. The
	 * "more" view is selected only for user themes. A null summary does nothing. Every child
	 * except the last is cast to ImageStyleView.
	 */
	public void changeThemeSelected(OrderedItem summary) {
		if (null != summary)
        {
	        int childCount = themeContainer == null?0 :themeContainer.getChildCount()-1;
	        for (int i = 0; i < childCount; i++)
	        {
	            View childAt = themeContainer.getChildAt(i);
	            OrderedItem crs = (OrderedItem) childAt.getTag();
	            ImageStyleView style = (ImageStyleView) (childAt);
	            boolean select = summary.thumb.equals(crs.thumb);
	            style.setIsSelect(select);
	            if (select)
	            {
	                selectedThemeIndex = i;
	            }
	            style.postInvalidate();
	        }
	        themeMoreView.setSelected(summary.thumb
	                .startsWith("theme_user"));
        }
	}

	/**
	 * Marks the matching style thumbnail, leaving out the toggle and the child after it. When the
	 * layout is vertical, choosing a built-in style asks fontListener to return to horizontal.
	 * Choosing the user style only clears the toggle's look, and layoutMode stays at 2.
	 */
	public void changeStyleSelected(OrderedItem summary ) {
		if (null != summary)
        {
			int childCount =styleContainer == null?0 : styleContainer.getChildCount()-2;
	        for (int i = 0; i < childCount; i++)
	        {
	            View childAt = styleContainer.getChildAt(i);
	            OrderedItem crs = (OrderedItem) childAt.getTag();
	            View style = childAt;
	            boolean select = summary.thumb.equals(crs.thumb);
	            style.setSelected(select);
	        }
	        if (layoutMode == 2) {
				if (!summary.thumb.startsWith("theme_user")) {
					layoutMode = 1;
                	if (fontListener.changeHVLayout(false)) {
                		verticalLayoutView.setSelected(false);
                		Util.setContentDesc(verticalLayoutView, "false");
					}
				}else {
					verticalLayoutView.setSelected(false);
					Util.setContentDesc(verticalLayoutView, "false");
				}
			}
	        styleMoreView.setSelected(summary.thumb
	                .startsWith("theme_user"));
        }
	}

	public void scrollTheme()
    {
    	// Asks the parent HorizontalScrollView to bring the selected thumbnail into view; the
    	// container's parent must be that scroll view.
    	View constraintLayout = themeContainer.getChildAt(selectedThemeIndex);
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) this.themeContainer.getParent();
		horizontalScrollView.requestChildFocus(themeContainer, constraintLayout);
		
    }
	
	/**
	 * Does the same as scrollTheme for the style row, using selectedStyleIndex.
	 */
	public void scrollStyle()
	{
		View constraintLayout = styleContainer.getChildAt(selectedStyleIndex);
		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) this.styleContainer.getParent();
		horizontalScrollView.requestChildFocus(styleContainer, constraintLayout);
	}
	
    
    @Override
	public void onEnterAnimation()
	{
		super.onEnterAnimation();
		// Builds a 200 ms fade-in that keeps its final state, and stores it in enterAnimation.
		enterAnimation = new AlphaAnimation(0.0f, 1.0f);
		enterAnimation.setFillAfter(true);
		enterAnimation.setDuration(200);
	}
    
    @Override
	public void onCloseAnimation()
	{
		super.onCloseAnimation();
		// Builds a 200 ms fade-out in a local variable that keeps its final state.
		AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0f);
		alphaAnim.setDuration(200);
		alphaAnim.setFillAfter(true);
	}

	/**
	 * Returns the type sub-window created in the constructor; build gives it the menu_read_type_ll
	 * layout to fill.
	 */
	public WindowReadType getWindowReadType() {
		return readTypeWindow;
	}
	
}
