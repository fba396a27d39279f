/*
 * Plain data holder filled by one of four constructors. Each constructor sets only its own fields,
 * and every other field stays 0, except mTextSize, which stays -1.
 */
package com.torbedor.iReader.View.box;

/**
 * One item of a row or menu of items (Line_Aliquots, MenuVerticals, the seek bar's step buttons):
 * its id, label or icon, background, and the step it adds to a value.
 */
public class Aliquot {

    public int mAliquotId;
    public String mContent;
    public int mBackgroundId;
    /**
     * Icon of the item; placed by mGravity beside the label, or as its background for any other
     * gravity.
     */
    public int mSrcRightDrawableId;
    /**
     * Icon before the label, in menus.
     */
    public int mSrcLeftDrawableId;
    /**
     * Label colour in menus; 0 keeps the row's colour.
     */
    public int mTextColor;
    public int mGravity;
    public int mAliquotColor;
    /**
     * Text size in sp; -1 keeps the layout's size.
     */
    public int mTextSize = -1;
    public String mTipContent;
    public int mTipBackgroundId;
    /**
     * Amount a step button adds to the value it adjusts.
     */
    public int mAliquotValue;

    /**
     * Icon item with no label, so mContent stays null.
     */
    public Aliquot(int srcRightDrawableId, int backgroundId, int aliquotId) {
        mSrcRightDrawableId = srcRightDrawableId;
        mBackgroundId = backgroundId;
        mAliquotId = aliquotId;
    }

    /**
     * Label item that keeps the layout's text size.
     */
    public Aliquot(String content, int backgroundId, int aliquotId) {
        mContent = content;
        mBackgroundId = backgroundId;
        mAliquotId = aliquotId;
    }

    /**
     * Same as the label constructor, then sets the size; passing -1 keeps the layout's size.
     */
    public Aliquot(String content, int backgroundId, int aliquotId, int textSize) {
        this(content, backgroundId, aliquotId);
        mTextSize = textSize;
    }

    /**
     * Coloured label item; putting the background first is what tells this apart from the (String,
     * int, int, int) constructor.
     */
    public Aliquot(int backgroundId, String content, int aliquotId, int aliquotColor) {
        mBackgroundId = backgroundId;
        mContent = content;
        mAliquotId = aliquotId;
        mAliquotColor = aliquotColor;
    }
}
