/*
 * Creates home-screen shortcuts that open a shelf book through WelcomeActivity. addBookShortcut
 * picks the route: books with a nonzero bookId get an ACTION_VIEW intent carrying a readbook URI
 * plus a cached cover bitmap, and the rest get a file URI and no bitmap. Both routes meet in
 * addShortcut, which pins the shortcut through ShortcutManager on API 26+ when pinning is
 * supported and otherwise sends the legacy install broadcast. Every path ends by showing the
 * created toast, which appears when the request is made rather than after the launcher confirms.
 */
package com.torbedor.iReader.widget;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.cache.VolleyLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShortcutHelper {

    private static final String INSTALL_SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ROM_VERSION_PROP = "ro.vivo.os.version";
    /**
     * Filled by String.format with bookId first and bookType second; for bookId 123 and type 2 the
     * query ends in bookid=123&type=2.
     */
    private static final String SHORTCUT_URI_FORMAT = "ireader://com.vellelor.xincao.kuaidiankanshu/readbook?from=shortcut_book&bookid=%1$s&type=%2$s";

    public static void addBookShortcut(final ShelfBook book) {
        if (book == null) {
            return;
        }
        int bookId = book.bookId;
        int bookType = book.bookType;
        String bookName = book.bookName;
        String path = book.getUuid();
        String logoUrl = book.shortName;
        // A bookId of 0 takes the file route, using the book's uuid as the file path and passing
        // no bitmap, so the default icon is used.
        if (bookId == 0) {
            //查询不到就用本地书的方式添加快捷方式
            addBookFileShortcut(bookName, path, null);
        } else {
            // The cover is fetched from VolleyLoader using the book's shortName field as the URL;
            // if this yields null, addShortcut falls back to the default icon.
            Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), logoUrl);
            addReadBookShortcut(bookId, bookType, bookName, bitmap);
        }

    }

    /**
     * 添加读书快捷方式
     *
     * @param bookType  书籍来源
     * @param bookId    书籍ID
     * @param bookName
     * @param logoBitmap
     */
    public static void addReadBookShortcut(int bookId, int bookType, String bookName, Bitmap logoBitmap) {
        // 设置打开类型
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 桌面快捷图标只能针对组件（要和startActivity方式打开）ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //设置data/type属性
        intent.setDataAndType(Uri.parse(String.format(SHORTCUT_URI_FORMAT, bookId, bookType)), "text/*");
        //目的页面
        intent.setClass(APP.getAppContext(), WelcomeActivity.class);
        // The clear-top and single-top flags are set on every device except one whose brand is
        // Vivo and whose ro.vivo.os.version reads 3.1.
        if (shouldAddShortcut()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The shortcut id is the bookId as text, so a later request for the same book reuses that
        // id.
        addShortcut(String.valueOf(bookId), bookName, intent, logoBitmap);
    }


    /**
     * 目前只针对本地书
     *
     * @param bookName
     * @param bookPath
     * @param logoBitmap
     */
    public static void addBookFileShortcut(String bookName, String bookPath, Bitmap logoBitmap) {
        // 设置打开类型
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(bookPath)));
        // Unlike the readbook route, no category, MIME type or flags are added, and the book name
        // serves as both the shortcut id and the label.
        intent.setClass(APP.getAppContext(), WelcomeActivity.class);

        addShortcut(bookName, bookName, intent, logoBitmap);
    }

    public static void showShortcutCreatedTip() {
        APP.showToast(R.string.create_shortcut_tip, 300L);
    }

    /**
     * 创建快捷方式
     *
     * @param shortcutId
     * @param bookName
     * @param intent
     */
    private static void addShortcut(String shortcutId, String bookName, Intent intent, Bitmap logoBitmap) {
        // Three cases fall back to the legacy broadcast: API level below 26, no ShortcutManager
        // service, or a launcher that does not support pinning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = APP.getAppContext().getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    //构建一个shortcutInfo对象
                    ShortcutInfo.Builder shortcutInfoBuilder = new ShortcutInfo.Builder(APP.getAppContext(), shortcutId)
                            .setShortLabel(bookName)
                            .setLongLabel(bookName)
                            .setIntent(intent);
                    // 构建图标及默认图标
                    if (logoBitmap != null) {
                        shortcutInfoBuilder.setIcon(Icon.createWithBitmap(logoBitmap));
                    } else {
                        shortcutInfoBuilder.setIcon(Icon.createWithResource(APP.getAppContext(), R.drawable.shortcut_icon_default));
                    }
                    ShortcutInfo shortcut = shortcutInfoBuilder.build();

                    //快捷方式添加成功后将被回调
                    PendingIntent shortcutCallbackIntent = PendingIntent.getBroadcast(APP.getAppContext(), 0,
                            new Intent(APP.getAppContext(), ShortCutReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

                    // The callback PendingIntent targets ShortCutReceiver with request code 0 and
                    // FLAG_UPDATE_CURRENT, so every call reuses the same one; the system fires its
                    // IntentSender once the user accepts the pin.
                    shortcutManager.requestPinShortcut(shortcut, shortcutCallbackIntent.getIntentSender());
                    // The tip follows the request immediately, before the user has answered the
                    // pin dialog.
                    showShortcutCreatedTip();
                } else {
                    sendInstallShortcutBroadcast(intent, bookName);
                }
            } else {
                sendInstallShortcutBroadcast(intent, bookName);
            }
        } else {
            sendInstallShortcutBroadcast(intent, bookName);
        }
    }

    /**
     * 旧API方式创建快捷方式
     *
     * @param intent
     * @param name
     */
    private static void sendInstallShortcutBroadcast(Intent intent, String name) {
        // The legacy path always uses the bundled default icon and ignores any cover bitmap given
        // to addShortcut.
        Intent broadcast = new Intent(INSTALL_SHORTCUT_ACTION);
        broadcast.putExtra("android.intent.extra.shortcut.NAME", name);
        // 快捷方式图标，使用默认图标
        Bitmap icon = BitmapFactory.decodeResource(APP.getResources(), R.drawable.shortcut_icon_default);

        // decodeResource returns null for a resource it cannot decode as a bitmap, and the icon is
        // then sent as a resource reference instead.
        if (icon != null) {
            broadcast.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        } else {
            broadcast.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(APP.getAppContext(), R.drawable.shortcut_icon_default));
        }
        // A "duplicate" extra of false asks the launcher not to add a second shortcut with the
        // same name.
        broadcast.putExtra("duplicate", false);
        broadcast.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        APP.getAppContext().sendBroadcast(broadcast);
        showShortcutCreatedTip();
    }

    /**
     * vivo 的 3.1 版本系统返回 false，其余返回 true
     *
     * @return
     */
    private static boolean shouldAddShortcut() {
        boolean result = true;
        // The property is read before the brand test, so a getprop process is started for every
        // readbook shortcut, even on other brands.
        String rom_ver = getSystemProperty(ROM_VERSION_PROP);
        if ("Vivo".equalsIgnoreCase(Build.BRAND)) {
            if ("3.1".equalsIgnoreCase(rom_ver)) {
                result = false;
            }
        }
        return result;
    }

    // 通过 getprop 读取系统属性，读取失败返回 null
    private static String getSystemProperty(String propName) {
        String line = null;
        BufferedReader input = null;
        try {
            // Runs the getprop shell command and keeps only the first line of its output.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            line = null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }
}
