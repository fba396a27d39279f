/*
 * Helpers for note-page images: writing and reading bitmap files, decoding a compressed 16-colour
 * page format, fitting a picture into a page with rotation, building note and thumbnail paths,
 * storing the page-turn setting and deleting note folders. loadBitmap inflates a raw-deflate file
 * and hands the result to decodeBitmap only when its type field is 2. computeFitMatrix uses
 * getRotationDegree to choose one of three scale-and-rotate layouts. All methods are static; the
 * only persisted value is the page-turn type in shared preferences.
 */
package notebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.handwrite.engine.BitmapPool;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.FILE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

/**
 * 存储笔记页缩略图的工具类
 */
public class NotePageBitmapUtils {

    public static final String BITMAP_DIR_NAME = "NotePageBitmap";
    public static String PAGE_TURN_TYPE_KEY = "notebook_page_turn_type";
    /**
     * Fallback for getPageTurnType when nothing is stored; it shares the value 1 with
     * TURN_MODE_SLIDE.
     */
    public static int DEFAULT_TURN_TYPE = 1;
    public static int TURN_TYPE_ALT = 2;
    public static int TURN_MODE_SLIDE = 1;
    public static int TURN_MODE_FLIP = 2;

    /**
     * Writes PNG, which is lossless, so the quality of 100 does not change the output.
     */
    public static boolean saveBitmap(Bitmap bitmap, String bitmapPath) {
        return saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 100, bitmapPath);
    }

    /**
     * 保存图片到存储设备
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String bitmapPath) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        boolean result = false;
        boolean hasFileFolder = true;
        File file = new File(bitmapPath);
        File dir = file.getParentFile();
        // Missing parent folders are created first; if mkdirs fails, nothing is written and false
        // is returned.
        if (!dir.exists()) {
            hasFileFolder = dir.mkdirs();
        }
        if (hasFileFolder) {
            OutputStream outStream = null;
            try {
                outStream = new FileOutputStream(bitmapPath);
                bitmap.compress(format, quality, outStream);
                // true here means the file could be opened for writing and compress was called;
                // the boolean that compress returns is not examined.
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return result;
    }

    /**
     * 旋转图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null) {
            return null;
        }
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

            // A non-zero degree yields a new bitmap rotated about its centre with filtering, and
            // for 90 or -90 its width and height swap. With degree 0 the same object is returned,
            // so callers cannot assume they hold a copy.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * 计算屏幕需要旋转的角度
     *
     * @param picOri 图片方向
     * @param screenOri 屏幕方向
     */
    public static int getRotationDegree(int picOri, int screenOri) {
        int degree = 0;
        // Worked case: a picture with orientation 1 on a portrait screen (0) gives 90.
        // Combinations not listed, such as matching orientations, give 0, so the only possible
        // results are 0, 90 and -90.
        switch (screenOri) {
            case 0:// 竖版
                if (picOri == 1) {
                    degree = 90;
                } else if (picOri == 2) {
                    degree = -90;
                }
                break;
            case 1:// 横版
                if (picOri == 0) {
                    degree = -90;
                }
                break;
            case 2: // 横版反向
                if (picOri == 0) {
                    degree = 90;
                }
                break;
        }
        return degree;
    }

    public static void computeFitMatrix(NotePage.PicInfo picInfo, int pw, int ph, int dstOrientation, Matrix matrix) {
        Bitmap bitmap = picInfo.bitmap;
        if (bitmap == null) return;
        int degree = getRotationDegree(picInfo.picOri, dstOrientation);
        // Scales uniformly to fit inside pw by ph, anchored top-left; setScale discards whatever
        // matrix held before.
        if (degree == 0) {
            float ratio = Math.min((float) pw / bitmap.getWidth(), (float) ph / bitmap.getHeight());
            matrix.setScale(ratio, ratio);
        } else if (degree == 90) {
            // Example: a 1000x500 bitmap in a 600x800 page at 90 degrees takes ratio min(600/500,
            // 800/1000) = 0.8, giving 800x400. Rotating by 90 about the origin places it at x
            // -400..0, and translating by pw moves it to x 200..600, flush with the right edge.
            float ratio = Math.min((float) pw / bitmap.getHeight(), (float) ph / bitmap.getWidth());
            matrix.setScale(ratio, ratio);
            matrix.postRotate(90);
            matrix.postTranslate(pw, 0);
        } else if (degree == -90) {
            float ratio = Math.min((float) pw / bitmap.getHeight(), (float) ph / bitmap.getWidth());
            matrix.setScale(ratio, ratio);
            matrix.postRotate(-90);
            // After -90 the image lies above the origin, so translating by ph brings it back with
            // its bottom on the page's lower edge.
            matrix.postTranslate(0, ph);
        }
    }

    /**
     * 加载颜色优化后的图片
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        ByteArrayOutputStream bos = null;
        InflaterOutputStream ios = null;
        try {
            byte[] data = FILE.read(path, 0, -1);
            // 如果data为空，则会报错
            bos = new ByteArrayOutputStream();
            // Inflater(true) expects raw deflate data with no zlib header or checksum.
            ios = new InflaterOutputStream(bos, new Inflater(true));
            ios.write(data, 0, data.length);
            data = bos.toByteArray();
            // 第8~11byte为位图类型
            int genere = FILE.readInt(data, 8);
            // Any other type leaves bitmap null.
            if (genere == 2) {
                bitmap = decodeBitmap(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 解码16色编码
     */
    public static Bitmap decodeBitmap(byte[] data) {
        Bitmap bitmap = null;
        // Data shorter than the 16-byte header cannot be decoded.
        if (data == null || data.length < 16) {
            return null;
        }
        try {
            int x = 0;
            // 第0~3byte 图片宽度
            int width = FILE.readInt(data, x + 0);
            x += 4;
            // 第4~7byte 图片高度
            int height = FILE.readInt(data, x);
            x += 4;
            // 第8~11byte 位图类型, 此处不使用
            int color = FILE.readInt(data, x);
            x += 4;
            // 第12~15byte 调色板颜色数量
            int count = FILE.readInt(data, x);
            x += 4;
            // Rejects non-positive sizes, a pixel count that would overflow int, and a palette
            // longer than the bytes left, so the palette loop never reads past the data.
            if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE
                    || count < 0 || count > (data.length - x) / 4) {
                return null;
            }
            // 之后为调色板颜色数组
            int[] patter = new int[count];
            for (int i = 0; i < count; i++) {
                patter[i] = FILE.readInt(data, x);
                x += 4;
            }
            /* 解码 */
            int n = width * height;
            int[] ids = BitmapPool.obtainIntBuffer(n);
            int index = 0;
            // 低4位为调色板下标
            int low = 0x0f;
            // 高4位为该颜色连续像素数减1
            int high = 0xf0;
            // Each remaining byte is one run: for 0x35, the high nibble 3 gives 4 pixels and the
            // low nibble 5 selects patter[5]. A nibble can only address palette entries 0 to 15.
            for (int i = x, len = data.length; i < len; i++) {
                int dc = data[i];
                int runLength = ((dc & high) >>> 4) + 1;
                int index2 = dc & low;
                for (int j = 0; j < runLength; j++) {
                    // 超出像素数组范围的像素忽略
                    if (index < ids.length && index2 < count) {
                        ids[index] = patter[index2];
                    }
                    index++;
                }
            }
            bitmap = BitmapPool.obtainBitmap(width, height, Bitmap.Config.ARGB_8888, false);
            // setPixels reads exactly width*height values with stride width, so runs that end
            // early leave the remaining pixels as whatever the pooled buffer held.
            bitmap.setPixels(ids, 0, width, 0, 0, width, height);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    public static void setPageTurnType(int type) {
        SPHelperTemp.getInstance().setInt(PAGE_TURN_TYPE_KEY, type);
    }

    /**
     * Reads through SPHelperTemp under PAGE_TURN_TYPE_KEY, with DEFAULT_TURN_TYPE passed as the
     * fallback.
     */
    public static int getPageTurnType() {
        return SPHelperTemp.getInstance().getInt(PAGE_TURN_TYPE_KEY, DEFAULT_TURN_TYPE);
    }

    public static String getNoteFilePath(String bookId, String fileName) {
        String path = "";
        // Example: bookId "b1" and fileName "p" give the notebook root, then "b1", a separator and
        // "p.hwn". A name already ending in .hwn is not suffixed twice. The root is appended as
        // returned, with no separator added after it.
        if (!TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(fileName)) {
            StringBuilder sb = new StringBuilder();
            sb.append(PATH.getEinkNotebook());
            sb.append(bookId);
            sb.append(File.separator);
            if (fileName.endsWith(NoteThemeConstants.NOTE_FILE_SUFFIX)) {
                sb.append(fileName);
            } else {
                sb.append(fileName).append(NoteThemeConstants.NOTE_FILE_SUFFIX);
            }
            path = sb.toString();
        }
        return path;
    }

    /**
     * 获取缩略图路径
     */
    public static String getPageBitmapPath(String bookId, String fileName) {
        if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(fileName)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(PATH.getEinkNotebook());
        sb.append(bookId);
        sb.append(File.separator);
        //bitmap dir
        sb.append(NotePageBitmapUtils.BITMAP_DIR_NAME);
        sb.append(File.separator);
        //file
        sb.append(fileName);
        return sb.toString();
    }

    /**
     * 加载图片
     */
    public static Bitmap loadPageBitmap(String bookId, String fileName) {
        String notePageImagePath = NotePageBitmapUtils.getPageBitmapPath(bookId, fileName);
        File bitmapFile = new File(notePageImagePath);
        Bitmap prevBitmap = null;
        // A missing file, or one that BitmapFactory cannot decode, gives null.
        if (bitmapFile.exists()) {
            prevBitmap = BitmapFactory.decodeFile(notePageImagePath);
        }
        return prevBitmap;
    }

    /**
     * @param notePath 文件路径
     */
    public static void deleteFiles(String notePath) {
        deleteNoteFiles(notePath, false);
    }

    /**
     * Both branches act on the folder that holds notePath; isDir chooses deleteDirectorySafe over
     * deleteFilesInDirectorySafe for that folder.
     */
    public static void deleteNoteFiles(String notePath, boolean isDir) {
        File hwn = new File(notePath);
        if (isDir) {
            FILE.deleteDirectorySafe(hwn.getParentFile());
        } else {
            FILE.deleteFilesInDirectorySafe(hwn.getParentFile());
        }
    }

    public static void deleteAsync(final String noteFilePath) {
        deleteAsyncWithCallback(noteFilePath, null, 0);
    }

    /**
     * Runs on a new thread and deletes the folder containing noteFilePath. When a handler is
     * given, it receives 110204 before the deletion and 110205 after it, each with the path as obj
     * and arg1 copied, so the receiver can tell which call and which phase a message belongs to.
     */
    public static void deleteAsyncWithCallback(final String noteFilePath, final Handler handler, final int arg1) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = null;
                if (handler != null) {
                    msg = handler.obtainMessage(110204, noteFilePath);
                    msg.arg1 = arg1;
                    handler.sendMessage(msg);
                }
                File hwn = new File(noteFilePath);
                FILE.deleteDirectorySafe(hwn.getParentFile());
                if (handler != null) {
                    msg = handler.obtainMessage(110205, noteFilePath);
                    msg.arg1 = arg1;
                    handler.sendMessage(msg);
                }
            }
        })).start();
    }
}
