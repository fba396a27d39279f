/*
 * Builds one list row for a note reply entirely in code, as a vertical column of three children: a
 * note text block with an overlaid expand icon, a framed section, and a grey divider. The framed
 * section stacks an original-text card above a time line. That card holds a label, a chapter line,
 * and an excerpt with its own expand icon. A strip of share, edit and delete icons is laid over
 * the bottom right of that stack. The views a caller fills or wires up are public fields, while
 * containers, drawables and the divider stay private. All of it is created in the constructor
 * through initViews, which ends by calling addDivider.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * Function : 回复的布局
 */
public class TopicReplyLinearLayout extends LinearLayout {

    /**
     * Public so the owner of the row can set text, visibility and listeners directly; descIcon and
     * originDescIcon start GONE.
     */
    public ImageView  descIcon;
    public ImageView  shareIcon;
    public ImageView  editIcon;
    public ImageView  deleteIcon;
    public TextView   timeView;

    public TextView   contentView;
    public TextView   summaryView;
    public TextView   originLabel;
    public TextView   chapterName;
    public ImageView  originDescIcon;
    private View      divider;

    private BookNoteFrameLayout remarkContainer;
    private BookNoteFrameLayout originContainer;

    private Drawable  tagIcon;//原文标签背景样式
    private Drawable  shadowBackground;//原文内容背景样式
    private Drawable  textShadow;//"展开收起"按钮样式
    private Drawable  deleteDrawable;//删除按钮图标
    private Drawable  shareDrawable;//分享按钮图标
    private Drawable  editDrawable;//编辑按钮图标

    public TopicReplyLinearLayout(Context context){
        this(context,null);
    }

    public TopicReplyLinearLayout(Context context,AttributeSet attrs){
        this(context, attrs,0);
    }

    public TopicReplyLinearLayout(Context context, AttributeSet attrs,int defStyle){
        super(context, attrs,defStyle);
        initViews(context);
    }

    private void initViews(Context context){
        // Drawables come from PluginRely.getAppContext() resources and are loaded again for every
        // row built; textShadow backs both expand icons.
        tagIcon = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_tag);
        shadowBackground = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_shadow_bg);
        textShadow =  PluginRely.getAppContext().getResources().getDrawable(R.drawable.note_list_fragment_text_shadow);
        deleteDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_delete);
        shareDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_share);
        editDrawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.mine_icon_edit);

        final int expandButtonHeight = Util.dipToPixel(context,20);
        final int expandButtonWidth = Util.dipToPixel(context,60);
        final int expandMarginBottom = Util.dipToPixel(context,3);

        // Each spacing is converted from the dip value given here, and that value is what governs
        // the layout: space32 is 20dp, space24 17dp, space10 13dp, space8 15dp.
        final int space32 = Util.dipToPixel(context,20);
        final int space24 = Util.dipToPixel(context,17);
        final int space20 = Util.dipToPixel(context,16);
        final int space12 = Util.dipToPixel(context,6);
        final int space10 = Util.dipToPixel(context,13);
        final int space8 = Util.dipToPixel(context,15);
        final int space4 = Util.dipToPixel(context,5);
        final int sideMargin = Util.dipToPixel(context,24);
        final int btnRightMargin = Util.dipToPixel(context,9);

        final int btnHeight = Util.dipToPixel(context,16);

        setOrientation(VERTICAL);

        // Only the top is padded; horizontal insets come from each child's own margins.
        setPadding(0,space32,0,0);

        // AbsListView.LayoutParams is the params type an AbsListView uses for its children, so the
        // row can be placed straight into such a list.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        remarkContainer = new BookNoteFrameLayout(context); //选中的书摘或书评
        // Set to 3 here and to 2 on originContainer, the same counts as the maxLines of the text
        // view each container holds.
        remarkContainer.setLimitCount(3);

        remarkContainer.setId(R.id.id_card_note_remark_container);
        // These params are later cast to the bare LayoutParams, which inside a LinearLayout
        // subclass resolves to LinearLayout.LayoutParams, so the margin casts match; a different
        // type would throw ClassCastException.
        remarkContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        // Added to remarkContainer after contentView, so the FrameLayout draws it above the text
        // at the bottom-right corner, 3dp up from the bottom.
        descIcon = new ImageView(context);//"全文"按钮
        descIcon.setVisibility(View.GONE);
        descIcon.setId(R.id.id_card_note_desc_iv);
        descIcon.setLayoutParams(new FrameLayout.LayoutParams(expandButtonWidth,expandButtonHeight));
        descIcon.setImageDrawable(textShadow);
        ((FrameLayout.LayoutParams)descIcon.getLayoutParams()).gravity = Gravity.BOTTOM|Gravity.RIGHT;
        ((FrameLayout.LayoutParams)descIcon.getLayoutParams()).bottomMargin = expandMarginBottom;

        contentView = new TextView(context); // card 中 选中的书摘或书评
        contentView.setIncludeFontPadding(false);
        contentView.setId(R.id.id_card_note_content);
        contentView.setTextColor(0xff222222);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        contentView.setMaxLines(3);
        // setTextSize(float) uses sp units, so this text follows the user's font scale, unlike
        // originLabel's explicit dip size.
        contentView.setTextSize(13);
        // Adds space4 (5dp) between lines; multiplier 1 leaves the font's own line height
        // unscaled.
        contentView.setLineSpacing(space4,1);
        contentView.setText("本专辑邀请旅法作曲家依据所选诗歌进行音乐创作，旅美小提琴家唐韵担任首席小提琴。音乐作品涉及钢琴、小提琴、大提琴、单簧管、双簧管、竖琴、小提琴、大提琴、单簧管、双簧管、竖琴本专辑邀请旅法作曲家依据所选诗歌进行音乐创作，旅美小提琴家唐韵担任首席小提琴。音乐作品涉及钢琴、小提琴、大提琴、单簧管、双簧管、竖琴、小提琴、大提琴、单簧管、双簧管、竖琴...");

        ((LayoutParams)remarkContainer.getLayoutParams()).leftMargin = space32;
        ((LayoutParams)remarkContainer.getLayoutParams()).rightMargin = space32;
        remarkContainer.addView(contentView);
        remarkContainer.addView(descIcon);
        addView(remarkContainer);

        // Holds the card-and-time stack and the button strip as overlapping FrameLayout children,
        // so the buttons share the time line's vertical band.
        FrameLayout frameChildContainer = new FrameLayout(context);
        frameChildContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        LinearLayout linearLayChild = new LinearLayout(context);
        linearLayChild.setOrientation(LinearLayout.VERTICAL);
        linearLayChild.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        RelativeLayout rlOriginTopic = new RelativeLayout(context);
        // The card is drawn on shadowBackground and inset 16dp (space20) on each side.
        rlOriginTopic.setBackgroundDrawable(shadowBackground);
        rlOriginTopic.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        ((LayoutParams)rlOriginTopic.getLayoutParams()).leftMargin = space20;
        ((LayoutParams)rlOriginTopic.getLayoutParams()).rightMargin = space20;

        originLabel = new TextView(context);//原文标记
        originLabel.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        originLabel.setBackgroundDrawable(tagIcon);
        originLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        originLabel.setText("原文");
        originLabel.setTextColor(Color.WHITE);
        // Explicit dip keeps this size fixed under font scaling; the -1 passed to addRule next is
        // RelativeLayout.TRUE, pinning the label to the card's top-left.
        originLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        ((RelativeLayout.LayoutParams)originLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
        ((RelativeLayout.LayoutParams)originLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
        rlOriginTopic.addView(originLabel);

        chapterName = new TextView(context);//章节名称
        // The id must be set before originContainer's BELOW rule reads chapterName.getId(), or the
        // rule would have no anchor.
        chapterName.setId(R.id.id_card_chapter_name);
        chapterName.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        chapterName.setMaxLines(1);
        chapterName.setEllipsize(TextUtils.TruncateAt.END);
        chapterName.setTextColor(0x59222222);
        chapterName.setTextSize(13);
        chapterName.setIncludeFontPadding(false);
        chapterName.setVisibility(View.VISIBLE);
        // With no position rule it starts at the card's top-left like originLabel; the 17dp top
        // margin set next moves it down and the 13dp left margin indents it.
        chapterName.setText("第二章：百年孤独百年孤独...");
        ((RelativeLayout.LayoutParams)chapterName.getLayoutParams()).leftMargin = space10;
        ((RelativeLayout.LayoutParams)chapterName.getLayoutParams()).topMargin = space24;
        rlOriginTopic.addView(chapterName);

        originContainer = new BookNoteFrameLayout(context);//原文容器
        originContainer.setLimitCount(2);
        originContainer.setId(R.id.id_card_note_origin_container);
        // Sits below chapterName, 6dp from it, with 13dp insets on the sides and bottom.
        originContainer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams)originContainer.getLayoutParams()).addRule(RelativeLayout.BELOW,chapterName.getId());
        ((RelativeLayout.LayoutParams)originContainer.getLayoutParams()).leftMargin = space10;
        ((RelativeLayout.LayoutParams)originContainer.getLayoutParams()).rightMargin = space10;
        ((RelativeLayout.LayoutParams)originContainer.getLayoutParams()).topMargin = space12;
        ((RelativeLayout.LayoutParams)originContainer.getLayoutParams()).bottomMargin = space10;

        summaryView = new TextView(context);
        summaryView.setIncludeFontPadding(false);
        summaryView.setId(R.id.id_card_note_summary);
        summaryView.setTextColor(0x59222222);
        summaryView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        summaryView.setMaxLines(2);
        summaryView.setTextSize(13);
        summaryView.setLineSpacing(space4,1);
        summaryView.setText("《百年孤独》，是哥伦比亚作家加西亚·马尔克斯创作的长篇小说，是其代表作，也是拉丁美洲…作品描写了布恩迪亚家族七代人的传奇故事，以及加勒比海沿岸小镇马孔多的百年兴衰，反映了拉丁美洲一个世纪以来风云变幻的历史。作品融入神话传说、民间故事、宗教典故等神秘因素，巧妙地糅合了现实与虚幻，展现出一个瑰丽的想象世界，成为20世纪重要的经典文学巨著之一书海独家发行很值得期待！");

        originDescIcon = new ImageView(context); // 原文 "展开" 按钮
        originDescIcon.setVisibility(View.GONE);
        originDescIcon.setId(R.id.id_card_note_origin_desc_iv);
        originDescIcon.setLayoutParams(new FrameLayout.LayoutParams(expandButtonWidth,expandButtonHeight));
        // Same textShadow drawable as descIcon, pinned bottom-right with no bottom margin.
        originDescIcon.setImageDrawable(textShadow);
        ((FrameLayout.LayoutParams)originDescIcon.getLayoutParams()).bottomMargin = 0;
        ((FrameLayout.LayoutParams)originDescIcon.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;

        // Text first and icon second, so the icon draws over the end of the excerpt.
        originContainer.addView(summaryView);
        originContainer.addView(originDescIcon);
        rlOriginTopic.addView(originContainer);

        linearLayChild.addView(rlOriginTopic);

        RelativeLayout rlBottom = new RelativeLayout(context);//时间区域
        // Inset 24dp (sideMargin) on each side, wider than the card's 16dp.
        rlBottom.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams)rlBottom.getLayoutParams()).leftMargin = sideMargin;
        ((LinearLayout.LayoutParams)rlBottom.getLayoutParams()).rightMargin = sideMargin;

        timeView = new TextView(context);
        timeView.setId(R.id.id_card_note_time);
        timeView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        timeView.setText("刚刚");
        timeView.setTextSize(10);
        timeView.setTextColor(0x59222222);
        timeView.setMaxLines(1);
        timeView.setIncludeFontPadding(false);
        // Left gravity keeps the time at the start of its full-width line, leaving the right side
        // to the overlaid buttons.
        timeView.setGravity(Gravity.LEFT);
        rlBottom.addView(timeView);

        linearLayChild.addView(rlBottom);

        // linearLayChild is added before relativeLayBtn, so the buttons are drawn on top of it.
        frameChildContainer.addView(linearLayChild);

        RelativeLayout relativeLayBtn = new RelativeLayout(context);//全部按钮区域
        // A 16dp strip pinned to the frame's bottom, in the same band as the time line, with a
        // 24dp left and 9dp right margin.
        relativeLayBtn.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,btnHeight));
        ((FrameLayout.LayoutParams)relativeLayBtn.getLayoutParams()).leftMargin = sideMargin;
        ((FrameLayout.LayoutParams)relativeLayBtn.getLayoutParams()).rightMargin = btnRightMargin;
        ((FrameLayout.LayoutParams)relativeLayBtn.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;

        // Anchor of a chain: share sits at the right edge, edit is LEFT_OF share and delete is
        // LEFT_OF edit, so right to left they read share, edit, delete; each id must exist before
        // the next icon's rule reads it.
        shareIcon = new ImageView(context);
        shareIcon.setId(R.id.id_card_topic_share);
        shareIcon.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,btnHeight));
        // 15dp horizontal padding widens each icon's bounds while the 16dp height stays fixed.
        shareIcon.setPadding(space8,0,space8,0);
        shareIcon.setImageDrawable(shareDrawable);
        ((RelativeLayout.LayoutParams)shareIcon.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        editIcon = new ImageView(context);
        editIcon.setId(R.id.id_card_topic_edit);
        editIcon.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,btnHeight));
        editIcon.setPadding(space8,0,space8,0);
        editIcon.setImageDrawable(editDrawable);
        ((RelativeLayout.LayoutParams)editIcon.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,shareIcon.getId());

        deleteIcon = new ImageView(context);//删除图标
        deleteIcon.setId(R.id.id_card_topic_del);
        deleteIcon.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,btnHeight));
        deleteIcon.setPadding(space8,0,space8,0);
        deleteIcon.setImageDrawable(deleteDrawable);
        ((RelativeLayout.LayoutParams)deleteIcon.getLayoutParams()).addRule(RelativeLayout.LEFT_OF,editIcon.getId());

        // Adding order does not affect placement here; the RelativeLayout rules position the icons
        // by id.
        relativeLayBtn.addView(shareIcon);
        relativeLayBtn.addView(editIcon);
        relativeLayBtn.addView(deleteIcon);

        frameChildContainer.addView(relativeLayBtn);

        addView(frameChildContainer);

        // Called last so the divider ends the column.
        addDivider(context);
    }


    /**
     * Protected and called during construction, so an override runs before a subclass's own field
     * initialisers have run.
     */
    protected void addDivider(Context context) {
        divider = new View(context);
        LinearLayout.LayoutParams divideLlp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 8));
        // An 8dp band of light grey placed 16dp below the content above it.
        divideLlp.topMargin = Util.dipToPixel(context, 16);
        divider.setLayoutParams(divideLlp);
        divider.setBackgroundColor(Color.parseColor("#FFF5F5F5"));
        addView(divider);
    }

}
