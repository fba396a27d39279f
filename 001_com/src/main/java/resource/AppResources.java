package resource;

import com.vellelor.xincao.kuaidiankanshu.R;

public final class AppResources {

  public static final class ResourceIds {

       /**
        * Generated resource ID constant.
        */
       public static final int RESOURCE_ID = 2131296277;
  }

  /**
   * Attribute tables of the custom views (declared in res/values/attrs.xml in this order; an
   * obtainStyledAttributes table must list its ids in ascending order).
   */
  public static final class ItemLineViewStyleable {

       /** 0 subject value, 1 subject colour, 2 value colour, 3 title. */
       public static final int[] ATTRS = R.styleable.ItemLineViewStyleable;

       public static final int[] settingSeekbarAttrs = ATTRS;

       /** 0 background, 1 image. */
       public static final int[] mX = {R.attr.themeBackground, R.attr.themeSrc};

       public static final int[] themeBackgroundAttrs = mX;

       public static final int[] ThemeView = mX;

       /** 0 title, 1 summary, 2 icon, 3 divider shown, 4 group type. */
       public static final int[] attrs = {R.attr.prefTitle, R.attr.prefSummary, R.attr.prefIcon,
               R.attr.prefLineShown, R.attr.prefGroupType};

       /** 0 off track, 1 on track, 2 thumb. */
       public static final int[] switchButtonAttrs = {R.attr.switchOffDrawable,
               R.attr.switchOnDrawable, R.attr.switchThumbDrawable};

       public static final int[] deleteEditTextAttrs = {R.attr.enableDelete};

       public static final int[] uiPointAttrs = {R.attr.pointTintEnabled};

       public static final int[] avatarFrame = {R.attr.useSelfFrame};

       public static final int[] compatRelativeLayoutAttrs = {R.attr.compatBackground};

       public static final int[] compatTextViewAttrs = {R.attr.compatTextColor, R.attr.compatTextSize};

       /** 0 checked mark, 1 default background, 2 offset of the mark. */
       public static final int[] selectedView = {R.attr.selectedDrawable, R.attr.selectedDefaultBg,
               R.attr.selectedOffsetEnabled};

       /** Layout params of TitleBar children: 0 gravity. */
       public static final int[] LAYOUT_ATTRS = {android.R.attr.layout_gravity};

       /** SlidingCenterTabStrip, indexes 0 to 18. */
       public static final int[] slidingTabStrip = {R.attr.stripIndicatorColor,
               R.attr.stripSelectedTextColor, R.attr.stripTextColor, R.attr.stripTextSize,
               R.attr.stripBottomBorderColor, R.attr.stripDividerColor, R.attr.stripIndicatorHeight,
               R.attr.stripBottomBorderHeight, R.attr.stripDividerFactor,
               R.attr.stripTabPaddingLeftRight, R.attr.stripDividerPadding,
               R.attr.stripIndicatorPadding, R.attr.stripUnderlineColor, R.attr.stripTextAllCaps,
               R.attr.stripScrollOffset, R.attr.stripTabBackground, R.attr.stripEnable,
               R.attr.stripShouldExpand, R.attr.stripIndicationType};
  }
}
