/*
 * Builds a full-screen purchase panel for a comic chapter: a one-line title, a hint line, and two
 * purchase buttons that are stacked or placed side by side. All of it is built in code except the
 * batch button, which is inflated from a layout. The host binds a CartoonFeeInfo and a listener
 * through setOnSaleClickListener. bindFee fills the texts, and updateSaleButtons then overrides
 * them according to login state, feeType and isBatch. Orientation is kept in isPortrait and
 * applied by setPortrait only while the view is VISIBLE, and setVisibility replays it whenever the
 * view is shown again.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonFeeInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * 漫画售卖按钮Layout
 */
public class CartoonSaleView extends LinearLayout {
    private TextView titleView;
    private TextView hintView;
    private TextView saleOneButton;
    private RelativeLayout saleSomeLayout;
    private TextView saleSomeText;
    private SaleTagTextView saleSomeTag;
    private OnSaleClickListener saleListener;
    private LinearLayout buttonContainer;
    /**
     * Display size is read once in initViews; landscape reuses these two values swapped instead of
     * querying the display again.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * This same object is passed to setLayoutParams in initViews, and setPortrait edits its width
     * and height in place before calling requestLayout.
     */
    private ViewGroup.LayoutParams containerParams;
    /**
     * Records the orientation last requested through setPortrait; it is applied once the view is
     * VISIBLE.
     */
    private boolean isPortrait = true;

    /**
     * The one- and two-argument constructors both delegate here, so initViews runs once per
     * instance whichever constructor is used.
     */
    public CartoonSaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public CartoonSaleView(Context context) {
        this(context, null);
    }

    public CartoonSaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters: setPortrait at the end casts each child's layout params to
     * LinearLayout.LayoutParams, which holds only after this method has given every child such
     * params.
     */
    private void initViews() {
        screenWidth = DeviceInfor.DisplayWidth();
        screenHeight = DeviceInfor.DisplayHeight();
        containerParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
        setOrientation(LinearLayout.VERTICAL);
        // Colour 0 is fully transparent, so whatever lies behind the panel shows through.
        setBackgroundColor(0);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setLayoutParams(containerParams);

        //标题
        titleView = new TextView(getContext());
        titleView.setTextColor(getResources().getColor(R.color.fcfcfc));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setLines(1);
        // The title has a fixed 260dp width, one line and an end ellipsis, so a long chapter name
        // is cut off instead of wrapping.
        LinearLayout.LayoutParams mTitleParams = new LinearLayout.LayoutParams(
                Util.dipToPixel(getResources(), 260), LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(mTitleParams);

        //摘要
        hintView = new TextView(getContext());
        hintView.setTextColor(getResources().getColor(R.color.color_A6FCFCFC));
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams mHintParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mHintParams.topMargin = Util.dipToPixel(getResources(), 16);
        hintView.setGravity(Gravity.CENTER_HORIZONTAL);
        hintView.setLayoutParams(mHintParams);

        //单本性购买
        saleOneButton = new TextView(getContext());
        saleOneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_cartoon_sale_one_bg));
        saleOneButton.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mSaleOnePageParams = new LinearLayout.LayoutParams(
                Util.dipToPixel(getResources(), 224), Util.dipToPixel(getResources(), 34));
        saleOneButton.setLayoutParams(mSaleOnePageParams);
        saleOneButton.setTextColor(getResources().getColor(R.color.fcfcfc));
        saleOneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // The listener field is read on every click, so a listener set later through
        // setOnSaleClickListener takes effect without re-registering, and clicks before then do
        // nothing.
        saleOneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saleListener != null) {
                    saleListener.onSaleOne();
                }
            }
        });

        //多本性购买
        saleSomeLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.cartoon_sale_some_btn_layout, null);
        LinearLayout.LayoutParams mSaleSomePageParams = new LinearLayout.LayoutParams(
                Util.dipToPixel(getResources(), 224), Util.dipToPixel(getResources(), 34));
        saleSomeLayout.setLayoutParams(mSaleSomePageParams);
        saleSomeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_cartoon_sale_some_unselect));
        saleSomeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saleListener != null) {
                    saleListener.onSaleSome();
                }
            }
        });
        // Both ids must exist in the inflated layout, and the casts assume the declared view
        // types.
        saleSomeText = (TextView) saleSomeLayout.findViewById(R.id.id_cartoon_sale_some);
        saleSomeTag = (SaleTagTextView) saleSomeLayout.findViewById(R.id.id_cartoon_sale_some_tag);

        //购买按钮父View
        buttonContainer = new LinearLayout(getContext());
        LinearLayout.LayoutParams mSaleButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mSaleButtonParams.gravity = Gravity.CENTER;
        buttonContainer.setLayoutParams(mSaleButtonParams);
        buttonContainer.setGravity(Gravity.CENTER);
        buttonContainer.addView(saleOneButton);
        buttonContainer.addView(saleSomeLayout);

        addView(titleView);
        addView(hintView);
        addView(buttonContainer);
        // Gives every child its initial portrait margins, so the layout is complete even if no
        // caller ever invokes setPortrait.
        setPortrait(true);
    }

    /**
     * 绑定价格信息
     */
    public void bindFee(CartoonFeeInfo cartoonParserFee) {
        // The fee object must be non-null because its price is read unconditionally. The price is
        // multiplied by 100 and truncated to int for the format argument, so a price of 1.5 gives
        // 150. These texts are defaults that updateSaleButtons may replace, so that call must come
        // last.
        hintView.setText(getResources().getString(R.string.cartoon_fee_page));
        saleOneButton.setText(getResources().getString(R.string.cartoon_fee_current_price,
                (int)(cartoonParserFee.price * 100.0)));
        saleSomeText.setText(getResources().getString(R.string.book_pre_read_batch_buy));
        titleView.setText(TextUtils.isEmpty(cartoonParserFee.chapterName) ? "" : cartoonParserFee.chapterName);
        // INVISIBLE rather than GONE keeps the tag's space reserved inside the inflated batch
        // button.
        if (TextUtils.isEmpty(cartoonParserFee.discountInfo)) {
            saleSomeTag.setVisibility(INVISIBLE);
        } else {
            saleSomeTag.setVisibility(VISIBLE);
            saleSomeTag.setText(cartoonParserFee.discountInfo);
        }

        updateSaleButtons(cartoonParserFee);
    }

    /**
     * When logged out, only the single button shows, with a download label. When logged in with
     * feeType 10, only the single button shows, with the total-price text. Otherwise the batch
     * button follows isBatch. Each branch sets the batch visibility explicitly, so rebinding a
     * different fee never leaves the previous state.
     */
    private void updateSaleButtons(CartoonFeeInfo cartoonParserFee) {
        if (PluginRely.isLoginSuccess()) {
            if (cartoonParserFee.feeType == 10) {
                saleSomeLayout.setVisibility(GONE);
                saleOneButton.setText(getResources().getString(R.string.cartoon_fee_total_price,
                        (int)(cartoonParserFee.price * 100.0)));
            } else {
                saleSomeLayout.setVisibility(cartoonParserFee.isBatch ? VISIBLE : GONE);
            }
        } else {//没登陆只显示下载该话单按钮
            saleSomeLayout.setVisibility(GONE);
            saleOneButton.setText(getResources().getString(R.string.cartoon_download_current_paint));
        }

    }

    public void setPortrait(boolean portrait) {
        // Only records the orientation before initViews has built the children or while the view
        // is hidden; setVisibility reapplies the margins once the view becomes visible.
        isPortrait = portrait;
        if (buttonContainer == null || getVisibility() != VISIBLE) {
            return;
        }
        // These casts rely on initViews having given each child LinearLayout.LayoutParams; the
        // same objects are mutated below and then set back.
        LinearLayout.LayoutParams mTitleParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        LinearLayout.LayoutParams mHintParams = (LinearLayout.LayoutParams) hintView.getLayoutParams();
        LinearLayout.LayoutParams mSaleOnePageParams = (LinearLayout.LayoutParams) saleOneButton.getLayoutParams();
        LinearLayout.LayoutParams mSaleSomePageLayoutParams = (LinearLayout.LayoutParams) saleSomeLayout.getLayoutParams();

        if (isPortrait) {
            // In portrait the panel covers the full display size and centres its content. The
            // buttons are stacked with an 18dp gap above the batch button, and 110dp is left below
            // the hint.
            containerParams.width = screenWidth;
            containerParams.height = screenHeight;

            mTitleParams.topMargin = 0;
            mHintParams.bottomMargin = Util.dipToPixel(getResources(), 110);
            setGravity(Gravity.CENTER);
            buttonContainer.setOrientation(VERTICAL);
            mSaleOnePageParams.rightMargin = 0;
            mSaleSomePageLayoutParams.topMargin = Util.dipToPixel(getResources(), 18);
        } else {
            // In landscape width and height are swapped, so a 1080x1920 display gives a 1920x1080
            // panel. The title moves down 90dp and the buttons sit side by side, 33dp apart.
            containerParams.width = screenHeight;
            containerParams.height = screenWidth;

            mTitleParams.topMargin = Util.dipToPixel(getResources(), 90);
            mHintParams.bottomMargin = Util.dipToPixel(getResources(), 90);
            setGravity(Gravity.CENTER_HORIZONTAL);
            buttonContainer.setOrientation(HORIZONTAL);
            mSaleOnePageParams.rightMargin = Util.dipToPixel(getResources(), 33);
            mSaleSomePageLayoutParams.topMargin = 0;
        }

        // The params are set back and requestLayout is called so the changed margins and the
        // edited panel size take effect.
        titleView.setLayoutParams(mTitleParams);
        hintView.setLayoutParams(mHintParams);
        saleOneButton.setLayoutParams(mSaleOnePageParams);
        saleSomeLayout.setLayoutParams(mSaleSomePageLayoutParams);
        requestLayout();
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        // The super call comes first so that getVisibility inside setPortrait already reports
        // VISIBLE; otherwise the early return there would skip the layout.
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            setPortrait(isPortrait);
        }
    }

    public interface OnSaleClickListener {
        void onSaleOne();
        void onSaleSome();
    }

    /**
     * The fee is rebound here too, so the listener and the displayed prices are always set
     * together.
     */
    public void setOnSaleClickListener(OnSaleClickListener listener, CartoonFeeInfo cartoonParserFee) {
        saleListener = listener;
        bindFee(cartoonParserFee);
    }
}
