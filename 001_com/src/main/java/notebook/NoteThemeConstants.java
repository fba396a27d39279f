/*
 * Shared constants for notebook files and themes: file versions and the .hwn suffix, save-scale
 * limits, brush styles and width levels, background and theme codes, orientation codes, and the
 * key strings for note, page, paper and theme records. The class contains no behaviour; other code
 * reads these values, as getNoteFilePath does with NOTE_FILE_SUFFIX.
 */
package notebook;

/**
 * 主题相关常量
 */
public class NoteThemeConstants {
    public static final int FILE_VERSION_1 = 1;
    public static final int FILE_VERSION_2 = 2;
    // 主题文件以及相关命名
    public static final String NOTE_FILE_SUFFIX = ".hwn";// 保存文件后缀
    /**
     * The format name is the suffix without its leading dot.
     */
    public static final String NOTE_FILE_FORMAT = "hwn";// 保存文章格式
    /**
     * Together with SAVE_MAX_SCALE, this bounds the save scale to roughly 0.333 through 0.99.
     */
    public static final float SAVE_MIN_SCALE = (float) (1.0 / 3.0);// 保存文章最小缩放大小
    public static final int SAVE_QUALITY = 100;// 保存文章质量
    public static final float SAVE_MAX_SCALE = (float) 0.99;// 保存文章最大缩放大小
    public static final long ANIMATION_DURATION = 600;// 动画持续时间
    public static final int BRUSH_TYPE_0 = 0;// 默认画笔类型
    public static final int BRUSH_TYPE_1 = 1;// 默认画笔类型
    public static final int BRUSH_TYPE_2 = 2;// 默认画笔类型
    /**
     * 15 * 1024 * 1024 = 15,728,640 bytes.
     */
    public static final int NOTE_MAX_SIZE = 15 * 1024 * 1024;// 笔记最大容量，Byte字节为单位
    /**
     * BRUSH_WIDTHS below has five widths in each row, one per level, and six rows, matching the
     * count of BRUSH_STYLE values 0 to 5.
     */
    public static final int BRUSH_SIZE_LEVEL_COUNT = 5;// 画笔粗细档位数
    /**
     * BG:background 背景 DW:drawing 画板
     */
    static final int COLOR_NONE = 0;
    /**
     * Colours are ARGB ints: the 0xff top byte means fully opaque, and COLOR_NONE at 0 is fully
     * transparent. These four colour constants are package-private.
     */
    static final int COLOR_BLACK = 0xff000000;
    static final int COLOR_GRAY = 0xff505050;
    static final int COLOR_WHITE = 0xffffffff;
    /**
     * The BG_ codes 0 to 2 have the same values as THEME_BG_BLANK, THEME_BG_SMALL_GRID and
     * THEME_BG_LARGE_GRID.
     */
    public static final int BG_BLANK = 0; // 空白背景
    public static final int BG_SMALL_GRID = 1; // 小方格背景
    public static final int BG_LARGE_GRID = 2; // 大方格背景
    /**
     * 画笔风格，针对画板和白板有效，BP:BRUSH STYLE
     */
    public static final int BRUSH_STYLE_BRUSH = 0;//BRUSH
    public static final int BRUSH_STYLE_BRUSH_1 = 1;//BRUSH_1
    public static final int BRUSH_STYLE_BRUSH_2 = 2;//BRUSH_2
    public static final int BRUSH_STYLE_TEXT = 3;//TEXT
    public static final int BRUSH_STYLE_PEN_1 = 4;//PEN_1
    public static final int BRUSH_STYLE_PEN_2 = 5;//PEN_2
    /**
     * 画笔粗细
     */
    public static float[][] BRUSH_WIDTHS = {{2f, 4f, 6f, 9f, 13f}, {2f, 4f, 6f, 9f, 13f}, {2f, 4f, 6f, 9f, 13f}, {8f, 13f, 20f, 35f, 50f}, {8f, 13f, 20f, 35f, 50f}, {15f, 25f, 40f, 60f, 80f}};
    /*************************  主题包相关 *************************/
    /**
     * 主题包相关常量
     */
    // 空白无底纹
    public static final int THEME_BG_BLANK = 0; // 空白背景
    public static final int THEME_BG_SMALL_GRID = 1; // 小方格背景
    public static final int THEME_BG_LARGE_GRID = 2; // 大方格背景
    public static final int THEME_BG_DOT = 3; // 点阵本
    public static final int THEME_BG_CNDN = 4; // cndn
    // 画笔风格，针对画板和白板有效
    public static final int THEME_BRUSH_TEXT = 0; //TEXT
    /**
     * Theme brush codes are numbered separately from BRUSH_STYLE: text is 0 here but
     * BRUSH_STYLE_TEXT is 3, and the pens are 1 and 2 here but 4 and 5 there, so the two sets
     * cannot be used interchangeably.
     */
    public static final int THEME_BRUSH_PEN_1 = 1; //PEN_1
    public static final int THEME_BRUSH_PEN_2 = 2; //PEN_2
    // 电纸书横竖版
    public static final int EINK_LANDSCAPE = 1;
    /**
     * These differ from the screen orientations in NotePageBitmapUtils.getRotationDegree, whose
     * comments mark 0 as portrait and 1 as landscape; here landscape is 1 and portrait is 2.
     */
    public static final int EINK_PORTRAIT = 2;
    public static final String BLANK_ID = "kongbai"; // 空白
    public static final String BLANK_NAME = "空白"; // 空白文件命名
    public static final String PAPER_NAME = "纸张"; // 纸张文件命名
    /**
     * Like NOTE_FILE_SUFFIX, this value includes the leading dot.
     */
    public static final String THEME_PACKAGE_SUFFIX = ".71002_thm";// 主题包后缀名
    public static final String THEME_ASSETS_DIR = "note_themes";// 主题包assets目录
    public static final String THEME_LIST_FILE = "theme_list";// 主题列表文件名
    public static final String THEME_RES_THEME = "theme";
    public static final String THEME_RES_PREVIEW = "preview";
    /**
     * The four theme codes are consecutive, 4097 through 4100.
     */
    public static final int NOTE_THEME_5 = 4097;
    public static final int NOTE_THEME_6 = 4098;
    public static final int NOTE_THEME_7 = 4099;
    public static final int NOTE_THEME_8 = 4100;
    // note
    public static final String KEY_VERSION = "version";
    /**
     * Each key constant holds the literal key text, which is often shorter than its name, e.g.
     * KEY_WIDTH is "wid" and KEY_LINE_SPACING is "lineSpe". Some texts repeat across groups, such
     * as "id" for KEY_ID and THEME_KEY_ID.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_RES = "res";
    // theme
    public static final String KEY_BG = "bg";
    /**
     * KEY_THEME and THEME_RES_THEME share the text "theme", and KEY_COLOR and THEME_KEY_COLOR
     * share "color".
     */
    public static final String KEY_THEME = "theme";
    public static final String KEY_DEFAULT = "default";
    // page
    public static final String KEY_PAGE = "page";
    public static final String KEY_NAME = "name";
    public static final String KEY_MD5 = "md5";
    public static final String KEY_REF = "ref";
    public static final String KEY_WIDTH = "wid";
    public static final String KEY_HEIGHT = "hei";
    public static final String KEY_BG_COLOR = "bgColor";
    public static final String KEY_BG_IMG = "bgImg";
    public static final String KEY_DRAW_IMG = "drawImg";
    public static final String KEY_PICS = "pics";
    public static final String KEY_LEFT = "left";
    public static final String KEY_TOP = "top";
    public static final String KEY_RIGHT = "right";
    public static final String KEY_BOTTOM = "bottom";
    public static final String KEY_TEXT = "text";
    public static final String KEY_TEXT_INFO = "textInfo";
    public static final String KEY_COLOR = "color";
    public static final String KEY_TEXT_SIZE = "textSize";
    public static final String KEY_LINE_SPACING = "lineSpe";
    public static final String KEY_LINE_SPACING_EXTRA = "lineSpeExtra";
    public static final String KEY_LINE_HEIGHT = "lineHei";
    public static final String KEY_GRAVITY = "gravity";
    // paper
    public static final String KEY_PADDING_LEFT = "pdLeft";
    public static final String KEY_PADDING_TOP = "pdTop";
    public static final String KEY_PADDING_RIGHT = "pdRight";
    public static final String KEY_PADDING_BOTTOM = "pdBottom";
    public static final String KEY_ROTATE = "rotate";

    public static final String KEY_PIC_ORIENTATION = "picOri";
    public static final String KEY_COORD_ORIENTATION = "coordOri";
    public static final String KEY_CREATE_TIME = "creTime";
    public static final String KEY_MODIFY_TIME = "lmTime";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_CREATOR = "creator";
    // theme info
    public static final String THEME_KEY_ID = "id";
    public static final String THEME_KEY_CATEGORY = "category";
    public static final String THEME_KEY_NAME = "name";
    public static final String THEME_KEY_TYPE = "type";
    public static final String THEME_KEY_COLOR = "color";
    public static final String THEME_KEY_PAGE_COUNT = "pageCount";
    public static final String THEME_KEY_ORIENTATION = "orientation";

    public static final String KEY_CHANGE_THEME = "changeTheme";
    public static final String KEY_CHANGE_PAGE = "changePage";
    public static final String KEY_DEFAULT_BG = "defaultBg";
    public static final String KEY_PAGE_BG = "pageBg";
    public static final String KEY_PAGE_NUM = "pageNum";
    /**
     * String forms of orientation, kept apart from the int EINK_ codes above.
     */
    public static final String VALUE_PORTRAIT = "portrait";
    public static final String VALUE_LANDSCAPE = "landscape";
}
