/*
 * Paints one book's cover on the bookshelf: the loaded cover bitmap, or a default cover with a
 * type label and a wrapped title, then the overlays on top. The overlays are a status strip for
 * local books, a download progress ring, one of several corner badges, a voice icon or animated
 * wave, and, in folder mode, shadow strips around the edges. Callers set folder mode first, then
 * call layoutBounds, then draw, because layoutBounds reads the folder scale and computes the
 * centre and voice rectangle that draw relies on. Paints and sizes are built lazily on first use
 * and cached, so later mode or bounds changes don't resize them. renderToBitmap repeats most
 * layers into a new offscreen bitmap.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import app.voice.VoiceWaveDrawable;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.CoverUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;

/**
 * 书籍封面绘制
 */
public class BookCoverDrawable extends BitmapDrawable {
    /**
     * Pixel sizes are converted once, when the class is loaded, from the application instance.
     * Folder mode halves or scales several of them at draw time instead of keeping separate
     * constants.
     */
    public static final int STROKE_WIDTH_SMALL = Util.dipToPixel(IreaderApplication.getInstance(), 0.7f);
    public static final int LINE_GAP = Util.dipToPixel(IreaderApplication.getInstance(), 2);
    public static final int MARGIN_SMALL = Util.dipToPixel(IreaderApplication.getInstance(), 6);
    public static final int MARGIN_LARGE = Util.dipToPixel(IreaderApplication.getInstance(), 10);
    public static final int NAME_SPACING_LARGE = Util.dipToPixelRounded(IreaderApplication.getInstance(), 15);
    public static final int NAME_SPACING_XL = Util.dipToPixelRounded(IreaderApplication.getInstance(), 24);
    public static final int NAME_TEXT_SIZE = Util.sp2px(IreaderApplication.getInstance(), 13.0f);
    public static final int TYPE_TEXT_SIZE = Util.sp2px(IreaderApplication.getInstance(), 11.0f);
    public static final int STROKE_WIDTH_THIN = Util.dipToPixelRounded(IreaderApplication.getInstance(), 1);
    public static final int STROKE_WIDTH_MEDIUM = Util.dipToPixelRounded(IreaderApplication.getInstance(), 2);
    public static final int RING_RADIUS_LARGE = Util.dipToPixelRounded(IreaderApplication.getInstance(), 17);
    public static final int INNER_STROKE_WIDTH = Util.dipToPixelRounded(IreaderApplication.getInstance(), 1);
    public static final int SHADER_OFFSET = Util.dipToPixelRounded(IreaderApplication.getInstance(), 5);
    public static final int TEXT_PADDING_LARGE = Util.dipToPixelRounded(IreaderApplication.getInstance(), 12);
    public static final int TEXT_PADDING = Util.dipToPixelRounded(IreaderApplication.getInstance(), 10);
    public static final int TEXT_PADDING_SMALL = Util.dipToPixelRounded(IreaderApplication.getInstance(), 6);
    /**
     * Distance of the corner badges below the top edge. Folder mode scales it by 0.6 for the
     * serial badge and by 0.4 for the others.
     */
    private static final int BADGE_INSET = Util.dipToPixelRounded(IreaderApplication.getInstance(), 5);
    public static final int ARROW_GAP = Util.dipToPixelRounded(IreaderApplication.getInstance(), 4);
    public static final int VOICE_ICON_SIZE = Util.dipToPixelRounded(IreaderApplication.getInstance(), 20);
    public static final int VOICE_OFFSET = Util.dipToPixelRounded(IreaderApplication.getInstance(), 3);
    public static final int TYPE_LINE_WIDTH = Util.dipToPixelRounded(IreaderApplication.getInstance(), 4);
    public static final int RING_WIDTH = Util.dipToPixelRounded(IreaderApplication.getInstance(), 3);
    public static final int ARROW_SIZE = Util.dipToPixelRounded(IreaderApplication.getInstance(), 11);
    /**
     * Image file that refreshCover reads again after it changes on disk.
     */
    private String coverPath;
    private Context context;
    private Bitmap defaultCover;
    public BookStatus bookItem;
    public int coverWidth = 90;
    public int coverHeight = 120;
    public String bookName;
    private String bookPath;
    /**
     * Types 26 and 27 get the voice icon and voice rectangle, and type 29 never shows the status
     * strip. The value is also handed to CoverUtil to get the label text.
     */
    private int bookType;
    private int bookEditType;
    private int centerX;
    private int centerY;
    /**
     * Title layout fields below are filled once by initNamePaint and are halved in folder mode.
     */
    private int nameTop;
    private int nameTextSize;
    private int ringStrokeWidth;
    /**
     * Ring geometry (stroke, arrow offset and width, radius) is set once in initRingPaint and read
     * by drawDownloadProgress.
     */
    private int arrowOffsetX;
    private int arrowWidth;
    private int ringRadius;
    private int nameRight;
    private int nameMarginLeft;
    private int edgeColor;
    private boolean isFolderMode;
    private int shelfInset;
    private TextPaint nameTextPaint;
    private TextPaint typeTextPaint;
    private TextPaint authorTextPaint;
    private boolean isShelfRecommend;
    private Bitmap recommendBadge;
    private Paint bitmapPaint;
    private Bitmap limitFreeBadge;
    private Rect boundsRect;
    private Rect tmpRectA;
    private Rect tmpRectB;
    private Rect tmpRectC;
    private Paint strokePaint;
    private GradientDrawable progressDrawable;
    private Paint fillPaint;
    private boolean isOnline;
    private Paint iconPaint;
    /**
     * Created on first use for local books whose image status isn't Normal.
     */
    private AddBookDrawable statusDrawable;
    private BookImageView.ImageStatus imageStatus = BookImageView.ImageStatus.Normal;
    private Rect voiceRect;
    private RectF voiceRectF;
    private Bitmap serialBadge;
    /**
     * Null means no usable cover, which also makes drawTitle write the book name on the default
     * cover.
     */
    private BitmapDrawable coverDrawable;
    private ColorFilter colorFilter;
    private Paint overlayPaint;
    private String typeText;
    private Bitmap voiceBitmap;
    private Paint shaderPaint;
    private RadialGradient radialShader;
    private int glowStartColor;
    private int glowEndColor;
    /**
     * 0.6 in folder mode and 1 otherwise. It scales the voice rectangle, the shelf inset and the
     * voice wave.
     */
    private float coverScale = 1.0f;
    /**
     * Below 1 the default cover is drawn under the real one, so the two cross-fade. Above 1 it is
     * clamped back to 1 when drawn.
     */
    public float coverAlpha;
    private boolean isLimitFree;
    private boolean isLocalBook;
    private boolean isPressed;
    public int coverOffsetX = 0;
    public int coverOffsetY = 0;
    /**
     * Scratch rectangles reused on every draw, so drawing doesn't allocate them each frame.
     */
    private Rect clipBounds = new Rect();
    private RectF arcRect = new RectF();
    private Rect shaderRect = new Rect();
    private boolean isPlayingVoice;
    private VoiceWaveDrawable voicePlayer;
    public int resourceId;
    public String resourceName;
    public int resourceType;
    private boolean isPriceRemind;
    private Bitmap priceRemindBadge;
    private Path clipPath;
    private Paint shadowPaint;

    /**
     * Thickness of the folder-mode edge shadow strips. The height margin stretches the left and
     * right strips past the top and bottom corners.
     */
    public static final int SHADER_WIDTH = Util.dipToPixelRounded(APP.getAppContext(), 2);
    public static final int SHADER_HEIGHT_MARGIN = Util.dipToPixelRounded(APP.getAppContext(), 4);
    private Bitmap innerShaderLeft;
    private Bitmap innerShaderRight;
    private Bitmap innerShaderTop;
    private Bitmap innerShaderBottom;

    /**
     * Whether the book type is written on the default cover.
     */
    private boolean showBookType = true;

    /**
     * Turns the label and its flanking lines on the default cover on or off.
     */
    public void setShowBookType(boolean show) {
        this.showBookType = show;
    }

    public void setShelfRecommend(boolean z) {
        this.isShelfRecommend = z;
    }

    public void setPressed(boolean z) {
        this.isPressed = z;
    }

    /**
     * Sets only the context and paints. With no default cover the intrinsic sizes are 0, and with
     * no bookItem no progress ring is drawn.
     */
    public BookCoverDrawable(Context c) {
        this.context = c;
        initPaints(c);
    }

    public BookCoverDrawable(Context c,
                             String bookName, String bookPath, Bitmap defaultCover,
                             BookStatus bookStatus, boolean isFolderBook, boolean isOnlineBook, byte bookEditType, int bookType, int resourceType, int resourceId, String resourceName, boolean isLocalBook) {
        this.context = c;
        this.bookItem = bookStatus;
        this.isOnline = isOnlineBook;
        this.bookName = bookName;
        this.bookPath = bookPath;
        this.bookEditType = bookEditType;
        this.bookType = bookType;
        this.defaultCover = defaultCover;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.isLocalBook = isLocalBook;
        initPaints(c);
    }

    /**
     * Delegates with resource type 0, id 0 and an empty name, so the serial badge then depends
     * only on the online flag.
     */
    public BookCoverDrawable(Context c,
                             String bookName, String bookPath, Bitmap defaultCover,
                             BookStatus bookStatus, boolean isFolderBook, boolean isOnlineBook, byte bookEditType, int bookType, boolean isLocalBook) {
        this(c, bookName, bookPath, defaultCover, bookStatus, isFolderBook, isOnlineBook, bookEditType, bookType, 0, 0, "", isLocalBook);
    }

    public void setImageStatus(BookImageView.ImageStatus status) {
        this.imageStatus = status;
    }

    public void setCoverPath(String path) {
        this.coverPath = path;
    }

    /**
     * The old cover is cleared first, so an invalid bitmap leaves coverDrawable null and the
     * default cover and title show again.
     */
    public void setCoverBitmap(Bitmap bitmap) {

        coverDrawable = null;
        if (!BitmapUtil.isInvalid(bitmap)) {
            coverDrawable = new BitmapDrawable(bitmap);
        }
    }

    /** 封面文件更新后重新读取 */
    public void refreshCover() {
        // Decodes on the calling thread and does nothing when the file is gone. A failed decode
        // returns null, which is passed on to setCoverBitmap.
        if (coverPath != null && new File(coverPath).exists()) {
            setCoverBitmap(BitmapFactory.decodeFile(coverPath));
            invalidateSelf();
        }
    }

    private void initPaints(Context context) {
        bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        shaderPaint = new Paint();
        // The glow runs from transparent at its centre to black at alpha 0x1E (30 of 255, about
        // 12%) at its rim.
        glowStartColor = Color.TRANSPARENT;
        glowEndColor = 0x1E000000;
        coverAlpha = 1.0f;
    }

    /**
     * Must run before draw, because the progress ring centre, the bounds copy and the voice
     * rectangle are all computed here.
     */
    public void layoutBounds(int left, int top, int right, int bottom) {
        this.setBounds(left, top, right, bottom);
        centerX = this.getBounds().centerX();
        centerY = this.getBounds().centerY();
        boundsRect = new Rect(left, top, right, bottom);
        // Only voice book types get a voice rectangle, and drawVoiceIcon checks the same two types
        // before using it.
        if (bookType == 26 || bookType == 27) {
            // A square of side VOICE_ICON_SIZE times coverScale in the bottom-left corner, nudged
            // right and up by the scaled offset. For example, at density 3 in folder mode the side
            // is 60 × 0.6 = 36 px and the offset is 9 × 0.6 = 5 px. Bounds (0,0,w,h) then give (5,
            // h-41, 41, h-5).
            voiceRect = new Rect(left, (int) (bottom - VOICE_ICON_SIZE * coverScale), (int) (left + VOICE_ICON_SIZE * coverScale), bottom);
            voiceRect.offset((int) (VOICE_OFFSET * coverScale), (int) (-VOICE_OFFSET * coverScale));
            voiceRectF = new RectF(voiceRect);
            shelfInset = (int) ((Util.dipToPixelRounded(IreaderApplication.getInstance(), 2)) * coverScale);
            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setColor(Color.BLACK);
            shadowPaint.setDither(true);
        }
    }

    /**
     * Runs once, because the paint is kept after the first call. nameRight is fixed from the
     * bounds at that moment. For example, a 30 px margin gives 30 × 5 / 3 = 50, so a right edge of
     * 180 yields 130.
     */
    private void initNamePaint() {
        if (nameTextPaint == null) {
            if (isFolderMode) {
                // Folder mode halves the text size and spacing with a right shift.
                nameTextSize = NAME_TEXT_SIZE >> 1;
                nameMarginLeft = NAME_SPACING_LARGE >> 1;
                nameTop = NAME_SPACING_XL >> 1;
                nameRight = this.getBounds().right - (nameMarginLeft * 5 / 3);
            } else {
                nameTextSize = NAME_TEXT_SIZE;
                nameMarginLeft = NAME_SPACING_LARGE;
                nameTop = NAME_SPACING_XL;
                nameRight = this.getBounds().right - (nameMarginLeft * 5 / 3);
            }
            nameTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            nameTextPaint.setTextSize(nameTextSize);
            nameTextPaint.setColor(context.getResources().getColor(R.color.color_book_name_color));
        }
    }

    /**
     * Centre alignment lets drawTypeText pass the horizontal middle as x. The stroke width also
     * sets the thickness of the flanking lines, which are drawn with this paint.
     */
    private void initTypePaint() {
        if (typeTextPaint == null) {
            typeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            if (isFolderMode) {
                typeTextPaint.setTextSize(TYPE_TEXT_SIZE >> 1);
                typeTextPaint.setStrokeWidth(STROKE_WIDTH_SMALL >> 1);
            } else {
                typeTextPaint.setTextSize(TYPE_TEXT_SIZE);
                typeTextPaint.setStrokeWidth(STROKE_WIDTH_SMALL);
            }
            typeTextPaint.setTextAlign(Paint.Align.CENTER);
            typeTextPaint.setColor(context.getResources().getColor(R.color.color_book_type_color));
        }
    }

    /**
     * The null check on iconPaint also guards the ring geometry, so folder or normal sizes are
     * fixed on the first call.
     */
    private void initRingPaint() {
        if (iconPaint == null) {
            iconPaint = new Paint();
            iconPaint.setAntiAlias(true);
            if (isFolderMode) {
                ringStrokeWidth = STROKE_WIDTH_THIN;
                arrowOffsetX = (int) (RING_WIDTH * 0.45f);
                arrowWidth = (int) (ARROW_SIZE * 0.4f);
                ringRadius = (int) (RING_RADIUS_LARGE * 0.4f);
            } else {
                ringStrokeWidth = STROKE_WIDTH_MEDIUM;
                arrowOffsetX = RING_WIDTH;
                arrowWidth = ARROW_SIZE;
                ringRadius = RING_RADIUS_LARGE;
            }
        }
    }

    /**
     * Reads ringStrokeWidth, so it must run after initRingPaint, which drawDownloadProgress does.
     * The width is set again on every draw anyway.
     */
    private void initStrokePaint() {
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStrokeWidth(ringStrokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
    }

    private void initFillPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Layers are painted in this order, so each later one covers the earlier ones. The edge
     * shadows come last and lie outside the bounds.
     */
    @Override
    public void draw(Canvas c) {
        drawCover(c);

        drawTitle(c);

        drawStatusIcon(c);

        drawDownloadProgress(c);

        drawSerialBadge(c);

        drawVoiceIcon(c);

        drawRecommendBadge(c);
        drawLimitFreeBadge(c);
        drawPriceBadge(c);

        drawInnerShaders(c);
    }

    private void drawStatusIcon(Canvas c) {
        // Shown only for local books with a non-Normal image status, and never for type 29.
        if (isLocalBook && imageStatus != BookImageView.ImageStatus.Normal && bookType != 29) {
            if (statusDrawable == null) {
                statusDrawable = new AddBookDrawable();
            }
            c.save();
            // Folder mode shrinks the strip's margins and height to 3/4.
            if (isFolderMode) {
                statusDrawable.setFolderMode(isFolderMode, AddBookDrawable.TINY_MARGIN * 3 / 4, AddBookDrawable.SMALL_MARGIN * 3 / 4);
                // Screens at density 1.5 or below get a wider strip. Each branch translates the
                // canvas by width minus strip width, so the strip's right and bottom edges meet
                // the canvas point (width, height). For example, width 180 at density 2, not in
                // folder mode, gives a 90 px strip starting at x 90. This lines up with the cover
                // only when the bounds start at the origin.
                if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                    statusDrawable.setBounds(0, 0, this.getBounds().width() * 8 / 9, AddBookDrawable.LARGE_MARGIN * 3 / 4);
                    c.translate(this.getBounds().width() / 9, this.getBounds().height() - AddBookDrawable.LARGE_MARGIN * 3 / 4);
                } else {
                    statusDrawable.setBounds(0, 0, this.getBounds().width() * 2 / 3, AddBookDrawable.LARGE_MARGIN * 3 / 4);
                    c.translate(this.getBounds().width() / 3, this.getBounds().height() - AddBookDrawable.LARGE_MARGIN * 3 / 4);
                }
            } else {
                statusDrawable.setFolderMode(isFolderMode, AddBookDrawable.TINY_MARGIN, AddBookDrawable.SMALL_MARGIN);
                if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                    statusDrawable.setBounds(0, 0, this.getBounds().width() * 3 / 5, AddBookDrawable.LARGE_MARGIN);
                    c.translate(this.getBounds().width() * 2 / 5, this.getBounds().height() - AddBookDrawable.LARGE_MARGIN);
                } else {
                    statusDrawable.setBounds(0, 0, this.getBounds().width() / 2, AddBookDrawable.LARGE_MARGIN);
                    c.translate(this.getBounds().width() / 2, this.getBounds().height() - AddBookDrawable.LARGE_MARGIN);
                }
            }
            statusDrawable.draw(c);
            // Undoes the translate so later layers draw in untranslated coordinates.
            c.restore();
        }
    }

    private void drawInnerShaders(Canvas canvas) {
        // The four strips sit just outside the bounds. The left and right ones are SHADER_WIDTH
        // wide and run SHADER_HEIGHT_MARGIN past the top and bottom, and the top and bottom ones
        // are SHADER_WIDTH tall and exactly as wide as the cover.
        if (isFolderMode) {
            loadInnerShaders();
            shaderRect.set(this.getBounds().left - SHADER_WIDTH, this.getBounds().top - SHADER_HEIGHT_MARGIN, this.getBounds().left, this.getBounds().bottom + SHADER_HEIGHT_MARGIN);
            canvas.drawBitmap(innerShaderLeft, null, shaderRect, null);
            shaderRect.set(this.getBounds().right, this.getBounds().top - SHADER_HEIGHT_MARGIN, this.getBounds().right + SHADER_WIDTH, this.getBounds().bottom + SHADER_HEIGHT_MARGIN);
            canvas.drawBitmap(innerShaderRight, null, shaderRect, null);
            shaderRect.set(this.getBounds().left, this.getBounds().top - SHADER_WIDTH, this.getBounds().right, this.getBounds().top);
            canvas.drawBitmap(innerShaderTop, null, shaderRect, null);
            shaderRect.set(this.getBounds().left, this.getBounds().bottom, this.getBounds().right, this.getBounds().bottom + SHADER_WIDTH);
            canvas.drawBitmap(innerShaderBottom, null, shaderRect, null);
        }
    }

    /**
     * Each shadow bitmap is fetched once through VolleyLoader with the application context and
     * then kept on this instance.
     */
    private void loadInnerShaders() {
        if (innerShaderLeft == null) {
            innerShaderLeft = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_left);
        }
        if (innerShaderRight == null) {
            innerShaderRight = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_right);
        }
        if (innerShaderTop == null) {
            innerShaderTop = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_top);
        }
        if (innerShaderBottom == null) {
            innerShaderBottom = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_inner_shader_bottom);
        }
    }

    private void drawVoiceIcon(Canvas c) {
        if (bookType == 26 || bookType == 27) {
            // While a wave is playing, the origin moves to the voice rectangle's top-left before
            // the wave draws. save and restore keep the shift from reaching later layers.
            if (isPlayingVoice && voicePlayer != null) {
                c.save();
                c.translate(voiceRect.left, voiceRect.top);
                voicePlayer.draw(c);
                c.restore();
            } else {
                // The static icon is fetched lazily and scaled into the voice rectangle.
                if (voiceBitmap == null) {
                    voiceBitmap = VolleyLoader.getInstance().get(context, R.drawable.cover_voice);
                }
                if (voiceBitmap != null) {
                    c.drawBitmap(voiceBitmap, null, voiceRect, null);
                }
            }
        }
    }

    private void drawCover(Canvas c) {
        Bitmap bitmap = coverDrawable == null ? null : coverDrawable.getBitmap();
        // The default cover is drawn when there is no valid cover, and also under a valid one that
        // is still fading in. For example, coverAlpha 0.5 draws the real cover at alpha 127 over
        // it.
        if (BitmapUtil.isInvalid(bitmap) || coverAlpha < 1.0f) {
            if (defaultCover != null && bitmapPaint != null) {
                c.drawBitmap(defaultCover, null, this.getBounds(), bitmapPaint);
            }
            // The label appears only on the default-cover path.
            if (showBookType) {
                drawTypeText(c);
            }
        }
        if (!BitmapUtil.isInvalid(bitmap) && coverDrawable != null) {
            // Applies the latest filter from setColorFilter on each draw.
            coverDrawable.setColorFilter(colorFilter);
            coverDrawable.setBounds(this.getBounds());
            // Clamped so the alpha stays at most 255. For example, 1.2 would otherwise give
            // (int)(1.2 × 255) = 306.
            if (coverAlpha > 1.0f) {
                coverAlpha = 1.0f;
            }
            coverDrawable.setAlpha((int) (coverAlpha * 255));
            // Any Throwable from drawing the cover or the glow is dropped, so the layers after it
            // still draw.
            try {
                coverDrawable.draw(c);

                drawGlow(c);
            } catch (Throwable e) {

            }
        }
    }

    private void drawTitle(Canvas c) {
        // Writes the name only when there is no cover drawable. It wraps character by character
        // between nameMarginLeft and nameRight, and stops before the bottom margin.
        if (coverDrawable == null && !TextUtils.isEmpty(bookName)) {
            initNamePaint();
            StringBuilder temp = new StringBuilder(bookName);
            int length = temp.length();
            float[] widths = new float[length];
            nameTextPaint.getTextWidths(bookName, widths);
            Paint.FontMetricsInt fm = nameTextPaint.getFontMetricsInt();
            int i = 0;
            int lineStartIndex = 0;
            float linePixelWidth = 0;
            int space = -1;
            int x = nameMarginLeft;
            // y is the baseline of each line, starting nameTop below the top. No line is started
            // once the baseline passes maxY, which keeps nameTop plus one line height free at the
            // bottom.
            int y = nameTop + this.getBounds().top;
            int textHeight = fm.bottom - fm.top;
            int maxY = this.getBounds().bottom - nameTop - textHeight;
            while (i < widths.length && y < maxY) {
                char ch = temp.charAt(i);

                linePixelWidth += widths[i];
                // A line breaks when its summed width passes nameRight. For example, with a limit
                // of 130 and 26 px glyphs, five glyphs make exactly 130 and still fit. The sixth
                // makes 156, so glyphs 0 to 4 are drawn and the next line starts at index 5.
                if (linePixelWidth > nameRight) {
                    // If no further line fits, this line is cut short. The two characters at the
                    // break are turned into dots and kept in the drawn range.
                    if (y + textHeight > maxY) {
                        // last line: end it with dots
                        if (length < i - 2) {
                            temp.append("..");
                        } else if (i >= 1) {
                            temp.setCharAt(i, '.');
                            temp.setCharAt(i - 1, '.');
                            i++;
                        }
                        c.drawText(temp, lineStartIndex, i, x, y, nameTextPaint);
                    } else {
                        // Latin text breaks after the last space seen on the line. A line with no
                        // recorded space is cut at the overflowing character.
                        if (space >= 0 && ch != ' ') {
                            if (space > lineStartIndex) {
                                i = space;
                                c.drawText(temp, lineStartIndex, i, x, y, nameTextPaint);
                            } else {
                                i = lineStartIndex;
                                ch = temp.charAt(i);
                            }
                        } else {
                            c.drawText(temp, lineStartIndex, i, x, y, nameTextPaint);
                        }
                    }
                    y += textHeight;
                    // The loop's i++ brings i back to lineStartIndex, so that character's width is
                    // counted as the first on the new line.
                    lineStartIndex = i;
                    // the character at the line start is measured again on the next pass
                    i--;
                    linePixelWidth = 0;
                    space = -1;
                }
                if (ch == ' ') {
                    // space stores the index after the space, where a wrapped line would start.
                    space = i + 1;
                } else if (ch > 0xff) {
                    space = -1;
                }
                i++;
            }
            // Draws whatever remains if the loop ended by running out of characters rather than
            // out of room.
            if (lineStartIndex < i && y < maxY) {
                c.drawText(temp, lineStartIndex, i, x, y, nameTextPaint);
            }
        }
    }

    private void drawDownloadProgress(Canvas c) {
        // Status 0 and 4 draw nothing. Statuses 1, 2 and 3 each draw their own shape, and the arc
        // is drawn only for 1 and 2.
        if (bookItem == null || bookItem.downloadStatus == 0 || 4 == bookItem.downloadStatus) {
            return;
        }
        initRingPaint();
        initFillPaint();
        initStrokePaint();
        clipBounds.set(0, 0, this.getBounds().width(), this.getBounds().height());
        // 0xB2 is alpha 178, about 70%, so a translucent white veil covers the whole cover under
        // the ring.
        fillPaint.setColor(0xB2FFFFFF);

        c.drawRect(clipBounds, fillPaint);


        // reset clears the shader, mask and colour left from the previous draw before the stroke
        // settings are applied again.
        iconPaint.reset();
        iconPaint.setAntiAlias(true);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeJoin(Paint.Join.ROUND);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        // Clamping keeps the arc sweep at no more than 360 degrees. The clamped value is written
        // back into bookItem.
        if (bookItem.progress > 1.0f) {
            bookItem.progress = 1.0f;
        }


        if (progressDrawable == null) {
            progressDrawable = (GradientDrawable) APP.getResources().getDrawable(R.drawable.progress_bookshelf_cicle);
        }
        // Background disc of radius ringRadius centred in the bounds, using the centre computed in
        // layoutBounds.
        clipBounds.set(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);
        progressDrawable.setBounds(clipBounds);
        progressDrawable.draw(c);


        strokePaint.setStrokeWidth(ringStrokeWidth);
        strokePaint.setColor(context.getResources().getColor(R.color.search_harf_transparent_bg));
        // The arc rectangle is pushed out by half the stroke, so the stroke's inner edge meets the
        // disc's rim. For example, radius 34 and stroke 4 give a box 36 px each way from the
        // centre.
        arcRect.set(centerX - ringRadius - ringStrokeWidth / 2, centerY - ringRadius - ringStrokeWidth / 2, centerX + ringRadius + ringStrokeWidth / 2, centerY + ringRadius + ringStrokeWidth / 2);
        // Full grey track. The coloured progress arc is painted over it from -90 degrees (twelve
        // o'clock), clockwise.
        c.drawArc(arcRect, -90, 360, false, strokePaint);

        iconPaint.setShader(null);
        iconPaint.setMaskFilter(null);
        iconPaint.setStrokeWidth(ringStrokeWidth);
        iconPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
        switch (bookItem.downloadStatus) {
            case 1:
                strokePaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                // Progress 0.25 sweeps 90 degrees. Two vertical bars 2/5 of the radius above and
                // below centre sit at ±radius/4.
                c.drawArc(arcRect, -90, 360 * bookItem.progress, false, strokePaint);
                c.drawLine(centerX - ringRadius / 4, centerY + ringRadius * 2 / 5,
                        centerX - ringRadius / 4, centerY - ringRadius * 2 / 5, iconPaint);
                c.drawLine(centerX + ringRadius / 4, centerY + ringRadius * 2 / 5,
                        centerX + ringRadius / 4, centerY - ringRadius * 2 / 5, iconPaint);
                break;
            case 2:
                strokePaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_book_cover_download_color));
                c.drawArc(arcRect, -90, 360 * bookItem.progress, false, strokePaint);
                // Three lines form a right-pointing triangle, with its tip arrowWidth to the right
                // of its left side.
                c.drawLine(centerX - arrowOffsetX, centerY - ringRadius * 2 / 5,
                        centerX - arrowOffsetX + arrowWidth,
                        centerY, iconPaint);
                c.drawLine(
                        centerX - arrowOffsetX + arrowWidth,
                        centerY, centerX - arrowOffsetX,
                        centerY + ringRadius * 2 / 5, iconPaint);
                c.drawLine(centerX - arrowOffsetX, centerY
                                + ringRadius * 2 / 5, centerX - arrowOffsetX,
                        centerY - ringRadius * 2 / 5, iconPaint);

                break;
            case 3:
                // Two lines from the centre, one up 2/3 of the radius and one to (+r/2, +r/3).
                // This case draws no progress arc.
                c.drawLine(centerX, centerY, centerX, centerY - ringRadius * 2 / 3, iconPaint);
                c.drawLine(centerX, centerY, centerX + ringRadius / 2, centerY + ringRadius / 3, iconPaint);
                break;
        }
    }

    private void drawSerialBadge(Canvas c) {
        // Offline books and resource type 1 get no serial badge. The limit-free and price badges
        // need an offline book, so the serial badge can only ever appear together with the
        // recommend badge.
        if (resourceType == 1 || !isOnline) return;
        if (serialBadge == null) {
            serialBadge = VolleyLoader.getInstance().get(context, R.drawable.cover_serial);
        }
        if (serialBadge != null) {
            Rect dest = null;
            if (!isFolderMode) {
                dest = new Rect(this.getBounds().left, this.getBounds().top + BADGE_INSET,
                        this.getBounds().left + serialBadge.getWidth(),
                        this.getBounds().top + BADGE_INSET + serialBadge.getHeight());
            } else {
                // Folder mode draws the bitmap at half size with 0.6 of the inset.
                dest = new Rect(this.getBounds().left, this.getBounds().top + (int) (BADGE_INSET * 0.6f),
                        this.getBounds().left + (int) (serialBadge.getWidth() * 0.5f),
                        this.getBounds().top + (int) (BADGE_INSET * 0.6f) + (int) (serialBadge.getHeight() * 0.5f));
            }
            c.drawBitmap(serialBadge, null, dest, null);
        }
    }

    private void drawTypeText(Canvas c) {
        // The label is looked up once and cached for the life of this drawable.
        if (typeText == null) {
            typeText = CoverUtil.getTypeName(bookType, bookPath);
        }
        if (!TextUtils.isEmpty(typeText)) {
            initTypePaint();

            // This local centre hides the field. It is measured from the canvas origin, not from
            // bounds.left.
            int centerX = this.getBounds().width() / 2;
            // The baseline sits so that the descenders end the small or large margin above the
            // bottom edge.
            int baseLine = this.getBounds().bottom - (int) (typeTextPaint.descent()) - (isFolderMode ? MARGIN_SMALL : MARGIN_LARGE);
            c.drawText(typeText, centerX, baseLine, typeTextPaint);


            Rect mRect = new Rect();
            typeTextPaint.getTextBounds(typeText, 0, typeText.length(), mRect);
            int textW = mRect.width();
            int textH = (int) (Math.abs(typeTextPaint.ascent()) + typeTextPaint.descent());

            int typeLineW = isFolderMode ? TYPE_LINE_WIDTH >> 1 : TYPE_LINE_WIDTH;

            int left = (this.getBounds().width() - textW) / 2;
            int gap = isFolderMode ? LINE_GAP >> 1 : LINE_GAP;
            // ascent is negative, so this is the label's vertical middle. For example, ascent -22
            // and descent 6 give textH 28, and top = baseline - 22 + 14 = baseline - 8.
            float top = baseLine + typeTextPaint.ascent() + textH / 2;
            // Short lines of typeLineW sit on each side of the text, kept gap pixels away from its
            // measured edges.
            c.drawLine(left - gap - typeLineW, top, left - gap, top, typeTextPaint);
            c.drawLine(left + textW + gap, top,
                    left + textW + gap + typeLineW, top,
                    typeTextPaint);
        }
    }

    private void drawPriceBadge(Canvas c) {
        // Drawn only when neither the recommend nor the limit-free badge applies and the book is
        // offline, so at most one of these three corner badges shows.
        if (!isShelfRecommend && !isOnline && !isLimitFree && isPriceRemind) {
            if (priceRemindBadge == null) {
                priceRemindBadge = VolleyLoader.getInstance().get(context, R.drawable.cover_price_remind);
            }
            if (priceRemindBadge != null) {
                Rect dest = null;
                if (!isFolderMode) {
                    dest = new Rect(this.getBounds().left, this.getBounds().top + BADGE_INSET,
                            this.getBounds().left + priceRemindBadge.getWidth(),
                            this.getBounds().top + BADGE_INSET + priceRemindBadge.getHeight());
                } else {
                    // Folder mode shrinks the badge and its inset to 40%.
                    dest = new Rect(this.getBounds().left, this.getBounds().top + (int) (BADGE_INSET * 0.4f),
                            this.getBounds().left + (int) (priceRemindBadge.getWidth() * 0.4f),
                            this.getBounds().top + (int) (BADGE_INSET * 0.4f) + (int) (priceRemindBadge.getHeight() * 0.4f));
                }
                c.drawBitmap(priceRemindBadge, null, dest, null);

            }
        }
    }

    private void drawRecommendBadge(Canvas c) {
        // Takes precedence over the limit-free and price badges, whose conditions require
        // isShelfRecommend to be false.
        if (isShelfRecommend) {
            if (recommendBadge == null) {
                recommendBadge = VolleyLoader.getInstance().get(context, R.drawable.cover_recommend);
            }
            if (recommendBadge != null) {
                Rect dest = null;
                if (!isFolderMode) {
                    dest = new Rect(this.getBounds().left, this.getBounds().top + BADGE_INSET,
                            this.getBounds().left + recommendBadge.getWidth(),
                            this.getBounds().top + BADGE_INSET + recommendBadge.getHeight());
                } else {
                    dest = new Rect(this.getBounds().left, this.getBounds().top + (int) (BADGE_INSET * 0.4f),
                            this.getBounds().left + (int) (recommendBadge.getWidth() * 0.4f),
                            this.getBounds().top + (int) (BADGE_INSET * 0.4f) + (int) (recommendBadge.getHeight() * 0.4f));
                }
                c.drawBitmap(recommendBadge, null, dest, null);
            }
        }
    }

    private void drawLimitFreeBadge(Canvas c) {
        // Skipped for recommended or online books, and it excludes the price badge by its own
        // condition.
        if (!isShelfRecommend && !isOnline && isLimitFree) {
            if (limitFreeBadge == null) {
                limitFreeBadge = VolleyLoader.getInstance().get(context, R.drawable.cover_limit_free);
            }
            if (limitFreeBadge != null) {
                Rect dest = null;
                if (!isFolderMode) {
                    dest = new Rect(this.getBounds().left, this.getBounds().top + BADGE_INSET,
                            this.getBounds().left + limitFreeBadge.getWidth(),
                            this.getBounds().top + BADGE_INSET + limitFreeBadge.getHeight());
                } else {
                    dest = new Rect(this.getBounds().left, this.getBounds().top + (int) (BADGE_INSET * 0.4f),
                            this.getBounds().left + (int) (limitFreeBadge.getWidth() * 0.4f),
                            this.getBounds().top + (int) (BADGE_INSET * 0.4f) + (int) (limitFreeBadge.getHeight() * 0.4f));
                }
                c.drawBitmap(limitFreeBadge, null, dest, null);
            }
        }
    }

    public void setBookEditType(byte type) {
        this.bookEditType = type;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setLimitFree(boolean isLimitFree) {
        this.isLimitFree = isLimitFree;
    }

    public void setPriceRemind(boolean isPriceRemind) {
        this.isPriceRemind = isPriceRemind;
    }

    /**
     * Drawable alpha is ignored, so transparency comes only from coverAlpha.
     */
    @Override
    public void setAlpha(int i) {
    }

    /**
     * The filter reaches the default cover through bitmapPaint and the real cover on the next
     * drawCover. Badges and icons are drawn with a null paint and are never filtered.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        colorFilter = cf;
        bitmapPaint.setColorFilter(colorFilter);
    }

    /**
     * Intrinsic and minimum sizes come from the default cover and are 0 when there is none,
     * whatever the real cover's size.
     */
    @Override
    public int getIntrinsicWidth() {
        return defaultCover == null ? 0 : defaultCover.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return defaultCover == null ? 0 : defaultCover.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return defaultCover == null ? 0 : defaultCover.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return defaultCover == null ? 0 : defaultCover.getHeight();
    }

    public boolean isFolderMode() {
        return isFolderMode;
    }

    /**
     * Must be called before layoutBounds and the first draw. The scale feeds the voice rectangle,
     * and the lazily built paints keep whichever mode was active when they were created.
     */
    public void setFolderMode(boolean mIsFolderBook) {
        this.isFolderMode = mIsFolderBook;
        this.coverScale = isFolderMode ? 0.6f : 1f;
    }

    /**
     * Has side effects on this drawable: the colour filter is cleared, coverAlpha is set to 1, and
     * the bounds are left at (0,0) with the BookImageView cover size. It draws the same layers as
     * draw except the status strip and edge shadows, into a new ARGB_8888 bitmap each call.
     */
    public Bitmap renderToBitmap() {
        this.setColorFilter(null);
        coverAlpha = 1f;
        int mWidth = BookImageView.coverWidth;
        int mHeight = BookImageView.coverHeight;
        Bitmap newbmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newbmp);
        layoutBounds(0, 0, mWidth, mHeight);
        drawCover(cv);
        drawTitle(cv);

        drawDownloadProgress(cv);

        drawSerialBadge(cv);
        drawVoiceIcon(cv);
        drawRecommendBadge(cv);
        drawLimitFreeBadge(cv);
        drawPriceBadge(cv);

        return newbmp;
    }

    public int getCoverWidth() {
        return this.getBounds().width();
    }

    public int getCoverHeight() {
        return this.getBounds().height();
    }

    /**
     * Needs the voice rectangle from layoutBounds. Passing false only clears the flag, so an
     * existing wave is kept but the static icon is drawn instead.
     */
    public void startVoice(boolean playingVoice, View view) {
        isPlayingVoice = playingVoice;
        if (isPlayingVoice) {
            voicePlayer = new VoiceWaveDrawable(view, coverScale);
            voicePlayer.setBounds(voiceRect);
            voicePlayer.start();
        }
    }

    /**
     * Clears the flag and drops the wave only when one exists.
     */
    public void stopVoice() {
        if (voicePlayer != null) {
            isPlayingVoice = false;
            voicePlayer.stop();
            voicePlayer = null;
        }
    }

    /**
     * Stops the animation but keeps the wave and the playing flag, so draw still shows the wave
     * rather than the static icon.
     */
    public void pauseVoice() {
        if (voicePlayer != null) {
            voicePlayer.stop();
        }
    }

    public void resumeVoice() {
        if (voicePlayer != null) {
            voicePlayer.start();
        }
    }

    /**
     * Recomputed on every glow draw, but used only when the shader is first built.
     */
    private float glowCenterX;
    private float glowCenterY;
    private float glowRadius;

    /**
     * The centre is at (0.3w, 0.275w), both taken from the width. The radius reaches the
     * bottom-right corner. For example, 180 by 240 gives centre (54, 49.5) and radius √(126² +
     * 190.5²) ≈ 228.4.
     */
    private void drawGlow(Canvas canvas) {
        int mWidth = this.getBounds().width();
        int mHeight = this.getBounds().height();
        glowCenterX = mWidth * 0.3f;
        glowCenterY = mWidth * 0.275f;
        glowRadius = (float) Math.sqrt((mWidth - glowCenterX) * (mWidth - glowCenterX) + (mHeight - glowCenterY) * (mHeight - glowCenterY));
        // A zero radius happens only for empty bounds, and RadialGradient rejects a radius that
        // isn't positive.
        if (glowRadius > 0) {
            // The gradient is built once, so later size changes keep the first centre and radius.
            if (radialShader == null) {
                radialShader = new RadialGradient(glowCenterX, glowCenterY, glowRadius, glowStartColor, glowEndColor, Shader.TileMode.CLAMP);
                shaderPaint.setShader(radialShader);
            }
            canvas.drawRect(this.getBounds(), shaderPaint);
        }
    }

}
