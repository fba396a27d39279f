/*
 * Builds a share card in code. A ScrollView holds a vertical contentLayout whose background is a
 * SharePageBackground, with these sections stacked in order: rating row, user row, idea box,
 * content text, book row and share footer. updateStyle shows or hides sections, applies per-type
 * colours, passes the type to the background and then calls setNight. onLayout tells the
 * background where the content text starts, so the style 1 band ends just above it. dispatchDraw
 * paints a night shadow over the card after the children are drawn.
 */
package com.torbedor.iReader.Platform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DashLineView;
import com.torbedor.iReader.ui.view.DashTextView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.StarView;

public class SharePageView extends FrameLayout {
	/**
	 * Public so callers can fill and show these sections directly.
	 */
	public RelativeLayout userLayout;
	public FrameLayout ideaLayout;
	public LinearLayout commentLayout;
	public TextView contentView;
	private LinearLayout shareLayout;
	private RelativeLayout bookLayout;
	private LinearLayout contentLayout;
	private SharePageBackground background;
	private Paint shadowPaint;
	private boolean night;

	/**
	 * Returns the card drawable hosted by contentLayout, not a background set on this FrameLayout.
	 * Callers use it to reach SharePageBackground methods such as setCoverBitmap.
	 */
	@Override
	public Drawable getBackground() {
		return getBackgroundDrawable();
	}

	public SharePageView(Context context) {
		this(context,null);
	}
	public SharePageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SharePageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		ScrollView scrollView = new ScrollView(context);
		int paddinglr = Util.dipToPixelRounded(context, 15);
		int paddingtb = Util.dipToPixelRounded(context, 15);
		scrollView.setId(R.id.share_book_scroll_layout);
		// The bottom padding adds 60+77+40 dp on top of the 15 dp edge. updateStyle removes all of
		// it when isShare is true.
		scrollView.setPadding(paddinglr, paddingtb, paddinglr, Util.dipToPixel(context, 60 + 77 + 40) + paddingtb);
		LayoutParams flpScroll = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		flpScroll.gravity = Gravity.CENTER;
		addView(scrollView, flpScroll);
		scrollView.setVerticalScrollBarEnabled(false);
		// With clipping and overscroll turned off, content in the padding area is drawn instead of
		// being cut off.
		scrollView.setClipChildren(false);
		scrollView.setClipToPadding(false);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		contentLayout = new LinearLayout(context);
		scrollView.addView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setClipChildren(false);
		contentLayout.setClipToPadding(false);
		int paddingLR = Util.dipToPixelRounded(context, 30);
		int paddingTop = Util.dipToPixelRounded(context, 50);
		contentLayout.setPadding(paddingLR, paddingTop, paddingLR, 0);

		background = new SharePageBackground(context);
		// The drawable's bounds are contentLayout's own, so child positions read from
		// contentLayout, such as contentView.getTop(), are in the drawable's coordinates.
		contentLayout.setBackgroundDrawable(background);

		// The call order fixes the vertical order of the sections inside the vertical
		// contentLayout.
		initCommentView(context);
		initUserView(context);
		initIdeaView(context);
		initContentView(context);
		initBookView(context);
		initShareView(context);

		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setStyle(Paint.Style.FILL);
	}

	private void initCommentView(Context context) {
		commentLayout = new LinearLayout(context);
		commentLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView tvName = new TextView(context);
		tvName.setText(getResources().getString(R.string.share_my_comment));
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		tvName.setTextColor(getResources().getColor(R.color.item_h2_text_color));
		commentLayout.addView(tvName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		StarView ratingBar = new StarView(context);
		ratingBar.setId(R.id.id_share_comment);
		ratingBar.setStarWidth(Util.dipToPixel(context, 13));
		ratingBar.setSoundEffectsEnabled(true);
		LinearLayout.LayoutParams lpRating = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpRating.leftMargin = Util.dipToPixelRounded(context, 5);
		lpRating.topMargin = Util.dipToPixelRounded(context, 2);
		commentLayout.addView(ratingBar, lpRating);

		// Hidden until updateStyle is called with isComment true.
		commentLayout.setVisibility(GONE);
		
		contentLayout.addView(commentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void initUserView(Context context) {
		userLayout = new RelativeLayout(context);
		MultiShapeView coverView = new MultiShapeView(context);
		// The avatar is a 40dp square; the name and time column is placed to its right and centred
		// vertically in the fixed 40dp row.
		coverView.setShape(2);
		coverView.setId(R.id.id_user_cover);
		coverView.setBgDrawable(getResources().getDrawable(R.drawable.icon_photo_cover));

		RelativeLayout.LayoutParams rlpUser = new RelativeLayout.LayoutParams(Util.dipToPixel(context, 40), Util
				.dipToPixel(context, 40));
		rlpUser.rightMargin = Util.dipToPixelRounded(context, 6);
		userLayout.addView(coverView, rlpUser);

		LinearLayout.LayoutParams rlp;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		userLayout.addView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		((RelativeLayout.LayoutParams) layout.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, coverView.getId());
		((RelativeLayout.LayoutParams) layout.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		TextView tvUserName = new TextView(context);
		tvUserName.setIncludeFontPadding(false);
		tvUserName.setId(R.id.id_user_name);
		tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		tvUserName.setTextColor(getResources().getColor(R.color.item_h1_text_color));

		LinearLayout.LayoutParams rlpTvName = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(tvUserName, rlpTvName);

		TextView tvTime = new TextView(context);
		tvTime.setIncludeFontPadding(false);
		tvTime.setId(R.id.id_share_time);
		tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		tvTime.setTextColor(getResources().getColor(R.color.item_h2_text_color));

		rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.topMargin = Util.dipToPixelRounded(context, 7);
		layout.addView(tvTime, rlp);

		contentLayout.addView(userLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util
				.dipToPixel(context, 40)));
	}

	private void initIdeaView(Context context) {
		ideaLayout = new FrameLayout(context);
		DashTextView tvIdea = new DashTextView(context);
		tvIdea.setId(R.id.id_book_idea);
		// The dash line colour uses the style 3 description colour at 35% alpha; the dash is
		// turned on only for type 3 in updateStyle.
		tvIdea.setLineColor(Util.getAlphaColor(0.35f, getResources().getColor(R.color.share_desc_style3_color)));
		tvIdea.setTextColor(getResources().getColor(R.color.item_h2_text_color));
		tvIdea.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		tvIdea.setLineSpacing(0, 1.5f);
		ideaLayout.addView(tvIdea, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams lpIdea = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpIdea.topMargin = Util.dipToPixelRounded(context, 20);

		// Starts hidden; this class never shows it, so a caller must make it visible. onLayout
		// depends on that visibility.
		ideaLayout.setVisibility(GONE);
		ideaLayout.setClipToPadding(false);
		ideaLayout.setClipChildren(false);

		contentLayout.addView(ideaLayout, lpIdea);
	}

	private void initContentView(Context context) {
		contentView = new TextView(context);
		contentView.setTextColor(getResources().getColor(R.color.item_h2_text_color));
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		contentView.setLineSpacing(0, 1.5f);
		LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpContent.topMargin = Util.dipToPixelRounded(context, 20);
		contentLayout.addView(contentView, lpContent);
	}

	private void initBookView(Context context) {
		int paddingTop;
		int paddingBottom;
		bookLayout = new RelativeLayout(context);
		paddingTop = Util.dipToPixelRounded(context, 60);
		paddingBottom = Util.dipToPixelRounded(context, 30);
		bookLayout.setPadding(0, paddingTop, 0, paddingBottom);

		MultiShapeView bookView = new MultiShapeView(context);
		// Shows the default cover image until a caller replaces it.
		bookView.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.img_book_cover_default));
		bookView.setId(R.id.id_book);
		RelativeLayout.LayoutParams rlpBook = new RelativeLayout.LayoutParams(Util.dipToPixel(context, 47), Util.dipToPixel(
				context, 62.67f));
		rlpBook.rightMargin = Util.dipToPixelRounded(context, 10);
		bookLayout.addView(bookView, rlpBook);

		TextView tvBookName = new TextView(context);
		tvBookName.setIncludeFontPadding(false);
		// The title is limited to two lines and ellipsised at the end; the author is placed below
		// it, both to the right of the 47x62.67dp cover.
		tvBookName.setMaxLines(2);
		tvBookName.setEllipsize(TextUtils.TruncateAt.END);
		tvBookName.setId(R.id.id_book_name);
		tvBookName.getPaint().setFakeBoldText(true);
		tvBookName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		tvBookName.setTextColor(getResources().getColor(R.color.item_h1_text_color));

		RelativeLayout.LayoutParams rlpTvTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpTvTitle.addRule(RelativeLayout.RIGHT_OF, bookView.getId());
		bookLayout.addView(tvBookName, rlpTvTitle);

		TextView tvBookAuthor = new TextView(context);
		tvBookAuthor.setIncludeFontPadding(false);
		tvBookAuthor.setMaxLines(1);
		tvBookAuthor.setEllipsize(TextUtils.TruncateAt.END);
		tvBookAuthor.setId(R.id.id_book_author);
		tvBookAuthor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		tvBookAuthor.setTextColor(getResources().getColor(R.color.item_h2_text_color));
		RelativeLayout.LayoutParams rlpTvAuthor = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rlpTvAuthor.addRule(RelativeLayout.RIGHT_OF, bookView.getId());
		rlpTvAuthor.addRule(RelativeLayout.BELOW, tvBookName.getId());
		rlpTvAuthor.topMargin = Util.dipToPixelRounded(context, 10);
		bookLayout.addView(tvBookAuthor, rlpTvAuthor);

		contentLayout.addView(bookLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void initShareView(Context context) {
		shareLayout = new LinearLayout(context);
		shareLayout.setOrientation(LinearLayout.VERTICAL);
		// The footer holds a 1dp dashed divider, a 60dp centred QR image and two centred lines of
		// text, with 35dp at the bottom.
		shareLayout.setPadding(0, 0, 0, Util.dipToPixelRounded(context, 35));

		DashLineView divider = new DashLineView(context);
		divider.setId(R.id.id_divider);
		divider.setLineColor(getResources().getColor(R.color.item_h2_text_color));
		shareLayout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util
				.dipToPixelRounded(context, 1)));

		ImageView ivQrCode = new ImageView(context);
		ivQrCode.setId(R.id.id_iv_qr_code);

		LinearLayout.LayoutParams lpIvQr;
		int ivWH = Util.dipToPixel(context, 60);
		lpIvQr = new LinearLayout.LayoutParams(ivWH, ivWH);
		lpIvQr.topMargin = Util.dipToPixel(context, 35);
		lpIvQr.gravity = Gravity.CENTER_HORIZONTAL;
		shareLayout.addView(ivQrCode, lpIvQr);

		TextView tvTitle = new TextView(context);
		tvTitle.setIncludeFontPadding(false);
		tvTitle.setId(R.id.id_share_title);
		tvTitle.setText(getResources().getString(R.string.share_logo_tip));
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		tvTitle.setTextColor(getResources().getColor(R.color.item_h2_text_color));

		LinearLayout.LayoutParams lpTvTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpTvTitle.topMargin = Util.dipToPixelRounded(context, 10);
		lpTvTitle.gravity = Gravity.CENTER_HORIZONTAL;
		shareLayout.addView(tvTitle, lpTvTitle);

		TextView tvDesc = new TextView(context);
		tvDesc.setIncludeFontPadding(false);
		tvDesc.setId(R.id.id_share_desc);
		tvDesc.setText(getResources().getString(R.string.share_summary));
		tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		tvDesc.setTextColor(getResources().getColor(R.color.item_h3_text_color));

		LinearLayout.LayoutParams lpTvDesc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpTvDesc.topMargin = Util.dipToPixelRounded(context, 8);
		lpTvDesc.gravity = Gravity.CENTER_HORIZONTAL;
		shareLayout.addView(tvDesc, lpTvDesc);

		contentLayout.addView(shareLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * isComment switches between the rating row and the user row, so exactly one of them is
	 * visible. type picks idea padding, background and text colours. Unknown types keep the
	 * default colours and get a transparent cover.
	 */
	public void updateStyle(boolean isShare, boolean isComment, boolean isNight, int type) {
		shareLayout.setVisibility(isShare ? VISIBLE : GONE);
		commentLayout.setVisibility(isComment ? VISIBLE : GONE);
		userLayout.setVisibility(isComment ? GONE : VISIBLE);

		if (isShare)
			findViewById(R.id.share_book_scroll_layout).setPadding(0, 0, 0, 0);

		int ideaPaddingLR, ideaPaddingTB;
		Drawable ideaBackground;
		ColorFilter colorFilter;

		// These defaults apply to every type: no idea padding, no idea background and no colour
		// filter. Each case overrides only what differs.
		ideaPaddingLR = ideaPaddingTB = 0;
		ideaBackground = null;
		colorFilter = null;

		int dividerColor = getResources().getColor(R.color.item_h2_text_color);
		int ideaTextColor = getResources().getColor(R.color.item_h1_text_color);
		int userNameColor = getResources().getColor(R.color.item_h1_text_color);
		int userShareTimeColor = getResources().getColor(R.color.item_h2_text_color);
		int contentColor = getResources().getColor(R.color.share_content_style0_color);
		int bookNameColor = getResources().getColor(R.color.item_h1_text_color);
		int bookAuthorColor = getResources().getColor(R.color.item_h2_text_color);
		int shareTitleColor = getResources().getColor(R.color.item_h2_text_color);
		int shareDescColor = getResources().getColor(R.color.item_h3_text_color);
		switch (type) {
		case 0:
			ideaPaddingLR = Util.dipToPixelRounded(getContext(), 20);
			ideaPaddingTB = Util.dipToPixelRounded(getContext(), 15);
			ideaBackground = getResources().getDrawable(R.drawable.share_idea_bg_style0);
			ideaTextColor = getResources().getColor(R.color.share_idea_style0_color);
			break;
		case 1:
			ideaTextColor = getResources().getColor(R.color.share_idea_style1_color);
			break;
		case 2:
			ideaPaddingLR = Util.dipToPixelRounded(getContext(), 20);
			ideaPaddingTB = Util.dipToPixelRounded(getContext(), 15);
			ideaBackground = getResources().getDrawable(R.drawable.share_idea_bg_style2);
			ideaTextColor = getResources().getColor(R.color.share_idea_style2_color);
			break;
		case 3:
			userNameColor = getResources().getColor(R.color.share_book_style3_color);
			userShareTimeColor = getResources().getColor(R.color.share_author_style3_color);
			ideaTextColor = getResources().getColor(R.color.share_idea_style3_color);
			contentColor = getResources().getColor(R.color.share_content_style3_color);
			bookNameColor = getResources().getColor(R.color.share_book_style3_color);
			bookAuthorColor = getResources().getColor(R.color.share_author_style3_color);
			dividerColor = getResources().getColor(R.color.share_title_style3_color);
			shareTitleColor = getResources().getColor(R.color.share_title_style3_color);
			shareDescColor = getResources().getColor(R.color.share_desc_style3_color);

			break;
		}
		// This replaces any bitmap cover already set, so setCoverBitmap must come after
		// updateStyle for a type 2 card.
		background.setStyle(type);
		((TextView) userLayout.findViewById(R.id.id_user_name)).setTextColor(userNameColor);
		((TextView) userLayout.findViewById(R.id.id_share_time)).setTextColor(userShareTimeColor);
		((MultiShapeView) userLayout.findViewById(R.id.id_user_cover)).setColorFilter(colorFilter);

		ideaLayout.setBackgroundDrawable(ideaBackground);

		// Types 1 and 3 get zero padding, so the idea text sits flush with the section edges.
		ideaLayout.setPadding(ideaPaddingLR, ideaPaddingTB, ideaPaddingLR, ideaPaddingTB);
		((DashTextView) ideaLayout.findViewById(R.id.id_book_idea)).setTextColor(ideaTextColor);
		((DashTextView) ideaLayout.findViewById(R.id.id_book_idea)).setDashEnabled(type == 3);
		if (ideaBackground != null) {
			ideaBackground.setColorFilter(colorFilter);
			((DashTextView) ideaLayout.findViewById(R.id.id_book_idea)).getPaint().setColorFilter(colorFilter);
		}

		contentView.setTextColor(contentColor);

		((TextView) bookLayout.findViewById(R.id.id_book_name)).setTextColor(bookNameColor);
		((TextView) bookLayout.findViewById(R.id.id_book_author)).setTextColor(bookAuthorColor);
		((MultiShapeView) bookLayout.findViewById(R.id.id_book)).setColorFilter(colorFilter);

		((DashLineView) shareLayout.findViewById(R.id.id_divider)).setLineColor(dividerColor);
		((TextView) shareLayout.findViewById(R.id.id_share_title)).setTextColor(shareTitleColor);
		((TextView) shareLayout.findViewById(R.id.id_share_desc)).setTextColor(shareDescColor);

		// Also sets the shadow colour and requests a redraw.
		setNight(isNight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs after the children are placed, so contentView.getTop() is already current. The
		// offset is recomputed on every layout.
		if (background != null && ideaLayout.getVisibility() == VISIBLE) {
			int topOffset;
			if (((TextView) ideaLayout.findViewById(R.id.id_book_idea)).getLineCount() > 1)
				topOffset = Util.dipToPixelRounded(getContext(), 10);
			else
				topOffset = Util.dipToPixel(getContext(), 6);
			background.setBottomOffset(contentView.getTop() - topOffset);
		}
	}

	public SharePageBackground getBackgroundDrawable() {
		return background;
	}

	public void setNight(boolean night) {
		this.night = night;
		// The colour is set whether or not night is true; dispatchDraw decides whether to use it.
		shadowPaint.setColor(Util.getNightShadowColor());
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the shadow covers the whole card; it is skipped until
		// contentLayout has been measured.
		if (night && contentLayout != null && contentLayout.getMeasuredWidth() > 0) {
			Rect rect = new Rect();
			ScrollView view = (ScrollView) findViewById(R.id.share_book_scroll_layout);
			// Maps contentLayout's scroll-relative position into this view's coordinates by adding
			// the ScrollView's top and subtracting its scroll offset.
			canvas.translate(contentLayout.getLeft(), contentLayout.getTop() + view.getTop() - view.getScrollY());
			rect.set(0, 0, contentLayout.getMeasuredWidth(), contentLayout.getMeasuredHeight());
			canvas.drawRect(rect, shadowPaint);
		}
	}
}
