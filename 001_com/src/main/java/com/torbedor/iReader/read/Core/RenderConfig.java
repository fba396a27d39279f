/*
 * A mutable holder of rendering parameters: font, colours, spacing, indent, info bars, padding and
 * margins. Defaults come from the field initialisers and the constructor. Most members are plain
 * accessors, with two exceptions. getIndentChar returns 0 while indent is disabled, and
 * setPaddingTop clamps to a display minimum when DisplayUtil requires one. Nothing is persisted.
 */
package com.torbedor.iReader.read.Core;

import com.torbedor.iReader.tools.DisplayUtil;

public class RenderConfig
{
	private int fontSize;
	private int defFontSize;
	private int fontColor;
	/**
	 * Opaque white ARGB.
	 */
	private int bgColor = 0xffffffff;
	private float lineSpace;
	private float sectSpace;
	private float indentWidth;
	private int infoBarHeight;
	private float infobarFontSize;
	private String fontFamily;
	private String fontEnFamily;
	private boolean isShowBlankLine = false;
	private boolean isShowLastLine;
	private boolean isShowInfoBar;
	private boolean isUseBgImgPath = false;
	private boolean isRealBookMode = true;
	private String bgImgPath;
	private boolean isShowTopInfobar;
	private boolean isShowBottomInfobar;
	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;
	private boolean enableIndent = true;

	/**
	 * Fields not set here keep Java defaults. Padding, margins and defFontSize are 0, font
	 * families and bgImgPath are null, and both top and bottom info bars are off.
	 */
	public RenderConfig()
	{
		fontSize = 24;
		// Opaque black ARGB.
		fontColor = 0xff000000;
		lineSpace = 0.2f;
		sectSpace = 0.5f;
		indentWidth = 2f;
		isShowInfoBar = true;
		infoBarHeight = 24;
		infobarFontSize = 20;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}
	public int getDefFontSize()
	{
		return defFontSize;
	}

	public void setDefFontSize(int fontSize)
	{
		this.defFontSize = fontSize;
	}
	public int getFontColor()
	{
		return fontColor;
	}

	public void setFontColor(int fontColor)
	{
		this.fontColor = fontColor;
	}

	public int getBgColor()
	{
		return bgColor;
	}

	public void setBgColor(int bgColor)
	{
		this.bgColor = bgColor;
	}

	public float getLineSpace()
	{
		return lineSpace;
	}

	public void setLineSpace(float lineSpace)
	{
		this.lineSpace = lineSpace;
	}

	public float getSectSpace()
	{
		return sectSpace;
	}

	/**
	 * Callers must use this exact method name to set the section spacing.
	 */
	public void setSectSapce(float sectSapce)
	{
		this.sectSpace = sectSapce;
	}

	/**
	 * With indentWidth 2 and indent disabled this returns 0. Re-enabling returns 2 again, because
	 * the width itself is kept.
	 */
	public float getIndentChar()
	{
		return enableIndent ? indentWidth : 0f;
	}

	public void setIndentWidth(float indentWidth)
	{
		this.indentWidth = indentWidth;
	}

	public boolean getIsShowBlankLine()
	{
		return isShowBlankLine;
	}

	public void setIsShowBlankLine(boolean isShowBlankLine)
	{
		this.isShowBlankLine = isShowBlankLine;
	}

	public boolean getIsShowLastLine()
	{
		return isShowLastLine;
	}

	public void setIsShowLastLine(boolean isShowLastLine)
	{
		this.isShowLastLine = isShowLastLine;
	}

	public boolean getIsShowInfoBar()
	{
		return isShowInfoBar;
	}

	public void setIsShowInfoBar(boolean isShowInfoBar)
	{
		this.isShowInfoBar = isShowInfoBar;
	}

	public String getFontFamily()
	{
		return fontFamily;
	}

	public void setFontFamily(String fontFamily)
	{
		this.fontFamily = fontFamily;
	}

	public String getFontEnFamily()
	{
		return fontEnFamily;
	}

	public void setFontEnFamily(String fontFamily)
	{
		this.fontEnFamily = fontFamily;
	}

	public boolean isUseBgImgPath()
	{
		return isUseBgImgPath;
	}

	/**
	 * This one-argument overload is the setter, paired with the no-argument getter above.
	 * IsRealBookMode follows the same pattern.
	 */
	public void isUseBgImgPath(boolean isUseBgImgPath)
	{
		this.isUseBgImgPath = isUseBgImgPath;
	}

	public String getBgImgPath()
	{
		return bgImgPath;
	}

	public void setBgImgPath(String bgImgPath)
	{
		this.bgImgPath = bgImgPath;
	}

	public boolean IsRealBookMode()
	{
		return isRealBookMode;
	}

	public void IsRealBookMode(boolean isRealBookMode)
	{
		this.isRealBookMode = isRealBookMode;
	}

	public boolean IsShowTopInfobar()
	{
		return isShowTopInfobar;
	}

	public boolean isShowBottomInfobar()
	{
		return isShowBottomInfobar;
	}

	public int getPaddingLeft()
	{
		return paddingLeft;
	}

	public void setPaddingLeft(int paddingLeft)
	{
		this.paddingLeft = paddingLeft;
	}

	public int getPaddingRight()
	{
		return paddingRight;
	}

	public void setPaddingRight(int paddingRight)
	{
		this.paddingRight = paddingRight;
	}

	public int getPaddingTop()
	{
		return paddingTop;
	}

	public void setPaddingTop(int paddingTop)
	{
		// enforce a minimum top padding when the display requires it
		if (DisplayUtil.limitPaddingTop)
		{
			// The clamp applies only when the value is set. If minPaddingTop were 30, a request of
			// 10 stores 30 and a request of 50 stores 50. Changing limitPaddingTop later does not
			// recheck a stored value.
			this.paddingTop = Math.max(DisplayUtil.minPaddingTop, paddingTop);
		}
		else
		{
			this.paddingTop = paddingTop;
		}
	}

	public int getPaddingBottom()
	{
		return paddingBottom;
	}

	public void setPaddingBottom(int paddingBottom)
	{
		this.paddingBottom = paddingBottom;
	}

	public int getMarginLeft()
	{
		return marginLeft;
	}

	public void setMarginLeft(int marginLeft)
	{
		this.marginLeft = marginLeft;
	}

	public int getMarginRight()
	{
		return marginRight;
	}

	public void setMarginRight(int marginRight)
	{
		this.marginRight = marginRight;
	}

	public int getMarginTop()
	{
		return marginTop;
	}

	public void setMarginTop(int marginTop)
	{
		this.marginTop = marginTop;
	}

	public int getMarginBottom()
	{
		return marginBottom;
	}

	public void setMarginBottom(int marginBottom)
	{
		this.marginBottom = marginBottom;
	}

	public int getInfoBarHeight()
	{
		return infoBarHeight;
	}

	public void setInfoBarHeight(int mInfoBarHeight)
	{
		this.infoBarHeight = mInfoBarHeight;
	}

	/**
	 * Only getIndentChar reads this flag.
	 */
	public void setEnableIndent(boolean enable)
	{
		this.enableIndent = enable;
	}

	public void setEnableShowTopInfoBar(boolean enable)
	{
		this.isShowTopInfobar = enable;
	}

	public void setEnableShowBottomInfoBar(boolean enable)
	{
		this.isShowBottomInfobar = enable;
	}

	/**
	 * The info bar font size is a float, while the info bar height is an int.
	 */
	public void setInfobarFontSize(float fontsize)
	{
		this.infobarFontSize = fontsize;
	}

	public float getInfobarFontSize()
	{
		return infobarFontSize;
	}
}
