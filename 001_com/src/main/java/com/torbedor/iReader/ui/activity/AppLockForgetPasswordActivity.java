/*
 * Runs the app lock's forgotten-password check: the user passes by tapping, in a nine-cell grid of
 * book titles, the one that is on their own bookshelf. onCreate reads the close_app_lock extra,
 * scales the grid sizes to the screen width, loads the shelf book names and builds the first grid
 * before it wires up the views. The grid adapter renders the shared gridBooks list, which
 * refreshGrid rebuilds on every wrong tap. A correct tap opens AppLockActivity, first switching
 * the lock off and clearing its password when closeAppLock is set. Each wrong tap shows the next
 * hint and reshuffles the grid, and every third one blocks input behind a five-second countdown
 * overlay.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.ui.VisibleBookQuery;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Note 忘记密码界面
 */
public class AppLockForgetPasswordActivity extends AppLockActivityBase implements View.OnClickListener {
    private GridView gridView;
    private BookGridAdapter gridAdapter;
    private TextView remindTextView;
    /**
     * Kept as a field but only used once, in loadShelfBooks, to obtain the cursor of visible shelf
     * books.
     */
    private VisibleBookQuery shelfBookSource;

    private View forgetPasswordLayout;
    private TextView forgetPasswordTextView;
    /**
     * Pixel sizes computed once by initSizesAndTexts from fixed design values; initViews applies
     * the margin and spacings and each new grid cell gets the item size.
     */
    private float itemWidth, itemHeight, horizontalSpacing, verticalSpacing, gridMargin;
    /**
     * Read once in onCreate from the close_app_lock intent extra; it selects which branch a
     * correct tap takes.
     */
    private boolean closeAppLock;//为true时验证通过后关闭应用锁
    /**
     * Pool of decoy titles that refreshGrid samples at random to fill the cells around the target;
     * any pick already on the grid or equal to the target is discarded and redrawn, so a pool far
     * larger than eight keeps that retry loop short.
     */
    private String[] bookTitles = new String[]{"\u7231\u6211\uff0c\u8bf7\u8f6c\u8eab\u79bb\u5f00", "\u5fc3\u4e2d\u7684\u5929\u4f7f",
            "\u8559\u8d28\u5170\u5fc3", "\u91cd\u751f\u5927\u660e\u661f", "\u8d2b\u5973\u4e5f\u75af\u72c2",
            "\u91cd\u751f\u4e4b\u518d\u7231\u4e00\u6b21", "\u51b7\u8840\u603b\u88c1",
            "\u91cd\u751f\u4e4b\u60a0\u54c9\u4eba\u751f", "\u91cd\u751f\u4e4b\u6d1b\u83f2",
            "\u91cd\u751f\u7a7a\u95f4\u79cd\u7530", "\u95f2\u59bb\u4e0d\u5728\u5bb6", "\u4fcf\u50b2\u7fa4\u82f1",
            "\u91cd\u751f\u72d7\u8840\u5267", "\u91cd\u751f\u4e4b\u8d4c\u795e\u5723\u5973",
            "\u7c89\u7ea2\u732a\u548c\u8179\u9ed1\u72fc", "\u9003\u79bb\u82b1\u5fc3\u603b\u88c1",
            "\u9ad8\u8c03\u8bbe\u8ba1", "\u91cd\u751f\u4e4b\u5c0f\u9ea6\u52a0\u6cb9",
            "\u804c\u573a\u65b0\u5175\u8bad\u7ec3\u73ed", "\u95f2\u65f6\u770b\u4e91\u5377\u4e91\u8212",
            "\u67ab\u53f6\u6e38\u620f\u5192\u9669\u5c9b", "\u4e5d\u547d\u732b\u5996\u64cd\u7eb5\u5e08", "\u4e66\u5a9a",
            "\u9b42\u5f52\u5927\u6f20", "\u7a7f\u8d8a\u5168\u65b0\u751f\u6d3b", "\u5f02\u754c\u884c\u8def\u96be",
            "\u4e14\u7ee3\u6c5f\u5c71", "\u5c0f\u83f1\u5947\u9047\u8bb0", "\u738b\u5e9c\u591c\u5bb4",
            "\u51e4\u503e\u5927\u5510", "\u56fd\u8272\u503e\u57ce", "\u91cd\u751f\u5230\u5f02\u4e16\u53bb\u900d\u9065",
            "\u9a86\u6a31\u7f24\u7eb7", "\u5f02\u754c\u4e4b\u7edd\u5bf9\u5973\u738b", "\u4e50\u88f3", "\u9a6d\u51e4",
            "\u957f\u5b89\u957f\u5b89", "\u98ce\u6708\u4fcf\u51b0\u4eba", "\u4e91\u521d",
            "\u7a7f\u8d8a\u4e4b\u82b1\u6708\u5f04\u5f71", "\u90e1\u4e3b\u6709\u6bd2", "\u7b11\u50b2\u5e7c\u513f\u56ed",
            "\u968f\u9047\u800c\u5b89\u4e4b\u5b85\u95e8\u65e7\u68a6", "\u9730\u96ea\u7eb7\u5176\u65e0\u57a0\u516e",
            "\u7a7f\u7a7f\u4e0d\u606f", "\u534a\u52ab\u7f18", "\u91d1\u724c\u7ea2\u5a18",
            "\u4ed9\u4fa0\u5947\u7f18\u4e4b\u82b1\u5343\u9aa8", "\u5bb6\u6709\u4ed9\u56ed", "\u51e1\u5973\u4ed9\u846b",
            "\u5316\u8eab\u86c7\u989c", "\u672b\u4e16\u4e4b\u4e27\u5c38\u4f1a\u79cd\u7530",
            "\u5438\u8840\u9b3c\u738b\uff1a\u6c38\u6052\u604b\u4eba", "\u672b\u65e5\u4e4b\u65e0\u9650\u57ce",
            "\u672b\u4e16\u4e4b\u884c\u5927\u8fd0", "\u672b\u4e16\u4e4b\u5e26\u7403\u8dd1",
            "\u91cd\u751f\u7a7a\u95f4\u5b9d\u7269", "\u871c\u7cd6\u72d0\u59bb", "\u5168\u804c\u4e1a\u7c73\u866b",
            "\u9c9c\u69a8\u7231\u60c5\u539f\u5473", "\u518d\u89c1\u6821\u8349",
            "\u960e\u6bbf\u604b\u4e0a\u62fd\u62fd\u5973", "\u6ca6\u9677\u51b7\u9177\u9ed1\u9053",
            "\u9752\u6625\u548c\u6211\u4e00\u6837\u5b64\u72ec\u90d1\u975e\u51e1\u8457", "\u6cea\u6c34\u9752\u6625",
            "\u90bb\u5bb6\u5973\u5b69\u8981\u6bd5\u4e1a", "\u4f60\u77e5\u9053\u6211\u7231\u4f60\u4e48",
            "\u649e\u4e0a\u8179\u9ed1\u516c\u5b50", "\u8bb8\u6717\uff0c\u4f60\u522b\u8dd1",
            "\u8349\u6837\u5e74\u534e\u00b7\u8086\u2014\u76db\u5f00\u7684\u9752\u6625",
            "\u4e0a\u5e1d\u662f\u5973\u5b69", "\u975e\u51e1\u6821\u5973", "\u7ec8\u6781\u5b66\u9662",
            "\u4eb2\u4eb2\u4eb2\u543b\u9c7c2", "\u6625\u6696\u82b1\u5f00\u4e4b\u65f6\u8bf4\u6211\u7231\u4f60",
            "\u5450\u558a\u5427\uff01\u5c11\u59731", "\u5a03\u5a03\u5492", "\u5929\u9ed1\u8bf7\u95ed\u773c2",
            "\u4e5d\u74e3\u83b2", "\u60ac\u7591\u4e16\u754c\u7f57\u751f\u95e8",
            "\u5929\u673a\u7b2c\u56db\u5b63\uff08\u672b\u65e5\u5ba1\u5224\uff09",
            "\u5929\u673a\u7b2c\u4e09\u5b63\uff08\u7a7a\u57ce\u4e4b\u591c\uff09", "\u7075\u5f02\u5947\u95fb",
            "\u6613\u7ecf\u5bc6\u7801\uff0c1.\u53e4\u7389\u5c38\u8863", "\u72d9\u9b54\u624b\u8bb0.2",
            "\u6012\u6c5f\u4e4b\u6218\u5927\u7ed3\u5c40", "\u4e0e\u9b3c\u540c\u884c\u8bfb\u4e66\u5802\u8457",
            "\u60ac\u7591\u4e16\u754c\u00b7\u6076\u5c11\u5973[\u7cbe\u54c1]",
            "\u60ca\u4eba\u5de7\u5408\u5168\u6863\u6848", "\u60ac\u7591\u63a8\u7406\u5168\u6863\u6848",
            "\u97e9\u7199\u8f7d\u591c\u5bb4", "\u80cc\u53db\u7684\u9752\u6625",
            "\u60ac\u7591\u4e16\u754c\u00b7\u602a\u53d4\u53d4[\u7cbe\u54c1]",
            "\u4e00\u7f51\u6253\u5c3d\u8bfb\u4e66\u5802\u8457", "\u60ac\u7591\u4e16\u754c\u00b7\u6bcd\u4eb2\u52ab",
            "\u5b8c\u7f8e\u6539\u53d8", "\u7f8e\u4e3d\u5fc3\u4e16\u754cGean\u8457",
            "\u6563\u843d\u5728\u65e7\u65f6\u5149\u91cc\u7684\u7231\u4eba", "\u590f\u672b\u3001\u590f\u521d",
            "\u673a\u52a8\u98ce\u66b4", "\u673a\u7532\u6b65\u5175", "\u673a\u68b0\u4e4b\u7ffc",
            "\u6781\u54c1\u98ce\u6c34\u6536\u85cf\u5bb6", "\u6781\u54c1\u9ad8\u624b", "\u6781\u54c1\u7a7a\u95f4",
            "\u6781\u54c1\u84dd\u989c", "\u6781\u54c1\u8001\u54e5", "\u6781\u54c1\u795e\u76f8",
            "\u6781\u54c1\u53f8\u673a", "\u6781\u54c1\u90aa\u5c11", "\u6781\u54c1\u5b66\u751f\u5f20\u541b\u5b9d\u8457",
            "\u6781\u54c1\u9634\u9633\u5e08", "\u6781\u9650\u6050\u60e7",
            "\u8d3e\u4f3c\u9053\u7684\u53e4\u73a9\u4eba\u751f", "\u95f4\u5ba2", "\u4e5d\u9879\u5168\u80fd",
            "\u84dd\u9b54", "\u4e50\u6d3b\u519c\u5e84", "\u70c8\u7a7a", "\u7075\u6728\u77b3",
            "\u9f99\u795e\u82b1\u90fd", "\u5192\u724c\u5927\u82f1\u96c4", "\u68a6\u5e7b\u7cfb\u7edf",
            "\u5999\u533b\u5723\u624b", "\u547d\u8fd0\u76d1\u62a4\u8005", "\u9b54\u8bed\u4e16\u754c",
            "\u672b\u65e5\u8d85\u7ea7\u53d8\u79cd\u7cfb\u7edf", "\u672b\u65e5\u730e\u6740\u8005",
            "\u672b\u65e5\u5450\u558a", "\u672b\u65e5\u87d1\u8782", "\u6781\u54c1\u683c\u8c03",
            "\u53f0\u6e7e\u5355\u8f66\u73af\u5c9b\u7b14\u8bb0[\u7cbe\u54c1]", "\u75c5\u7406\u5b66\u57fa\u7840",
            "\u5b81\u590f\u65c5\u6e38\u4e2d\u6587\u516c\u793a\u8bed\u82f1\u8bd1\u6307\u5357",
            "\u679c\u852c\u6c41\u5065\u5eb7\u6cd5", "\u6211\u6700\u60f3\u8981\u7684\u7f8e\u5bb9\u4e66",
            "\u987a\u4ea7\u662f\u4ef6\u7f8e\u4e3d\u7684\u4e8b\uff1a\u987a\u4ea7\u7ecf",
            "\u6000\u5b55\u662f\u4ef6\u7f8e\u597d\u7684\u4e8b[\u7cbe\u54c1]", "\u548cMISS J\u4e00\u8d77\u75af",
            "\u5f00\u5b66\u4e09\u5341\u65e5", "\u6700\u521d\u7684\u5fc3 \u6c38\u8fdc\u7684\u4e8b",
            "\u518d\u89c1\uff0c\u5c0f\u9a6c\u864e", "\u5c0f\u80d6\u58a9\u51cf\u80a5\u8bb0",
            "\u540c\u684c\u53cd\u6050\u51a4\u5bb6", "\u62fc\u547d\u4e0d\u4e0a\u8865\u4e60\u73ed",
            "\u8003\u7b2c\u4e00\u540d\u7684\u4e2d\u7b49\u751f",
            "\u597d\u4eba\u7f18\u662f\u8fd9\u6837\u7ec3\u51fa\u6765\u7684",
            "\u8ba9\u5973\u513f\u5e78\u798f\u4e00\u751f\u7684\u604b\u7231\u8bfe",
            "\u5df4\u897f\u4e16\u754c\u676f\u6700\u8d35\u7684\u5de8\u661f\uff08\u4e8c\uff09",
            "\u4e8c\u6218\u53f2\u00b7\u94c1\u80c6\u52c7\u58eb", "\u5df4\u897f\u4e16\u754c\u676f\u9762\u9762\u89c2",
            "\u5e26\u4f60\u8d70\u8fdb\u5df4\u897f\u8db3\u7403",
            "\u672c\u5c4a\u4e16\u754c\u676f\u89c2\u8d5b\u653b\u7565",
            "\u4e8c\u5341\u56db\u8282\u6c14\u6765\u5386\u548c\u76f8\u5173\u77e5\u8bc6", "\u66ae\u971e\u8d70\u7b14",
            "\u8bd7\u8bcd\u4e1b\u8c08", "\u7231\u728a\u5c45\u541f\u8349", "\u9e3f\u98de\u96c6",
            "\u56fd\u5b66\u65b0\u58f0\uff08\u7b2c\u4e09\u8f91\uff09", "\u65f6\u4ee3\u5148\u950b",
            "\u72c2\u98d9\u201c\u602a\u6770\u201d\u9ad8\u957f\u8679",
            "\u804c\u4e1a\u751f\u6daf\u89c4\u5212\u6307\u5357", "\u73b0\u4ee3\u5ac9\u5992\u5fc3\u7406\u5b66",
            "\u5f71\u54cd\u4ed6\u4eba\u768445\u79cd\u65b9\u6cd5", "\u4e00\u4e2a\u5973\u4eba\u7684\u4e16\u754c",
            "\u501f\u68af\u767b\u5929\u8881\u5efa\u8d22\u8457", "\u4e0b\u4e00\u4e2a\u8001\u677f\u5c31\u662f\u4f60",
            "\u5b87\u5b99\u7206\u70b8\u524d\u662f\u4e00\u9897\u8c4c\u8c46\u5417\uff1f",
            "\u5706\u5495\u9686\u51ac\u7684\u5bb6\u4f19\u53eb\u5730\u7403",
            "UFO\u2014\u2014\u5916\u661f\u4eba\u7684\u661f\u9645\u5217\u8f66",
            "\u5929\u6587\u5b66\u53d1\u73b0\u4e4b\u65c5", "\u7b11\u8bdd\u4e00\u7ba9\u7b50",
            "\u4f60\u9e2d\u68a8\u5927\u5417", "\u966a\u6211\u957f\u5927\u7684\u7ecf\u5178\u7b11\u8bdd\u4e66",
            "\u8fd9\u4e2a\u65f6\u4ee3\u7684\u7231\u4e0e\u75db", "\u6211\u53ea\u662f\u4e00\u53ea\u5c0f\u767d\u5154",
            "2012\u6625\u8282\u795d\u798f\u77ed\u4fe1", "\u8fd1\u601d\u5f55", "\u9ad8\u9002\u96c6",
            "\u5c91\u53c2\u96c6", "\u5c0f\u4f24\u53e3", "\u60c5\u6b22", "\u60ca\u9a87",
            "\u6211\u53ae\u5b88\u7684\u7ec8\u7ed3", "\u4e2d\u56fd\u540c\u5b66",
            "\u4e3a\u5979\u51c6\u5907\u7684\u597d\u8eaf\u58f3", "\u8bc1\u636e\u6e38\u620f", "\u81f4\u547d\u88c1\u51b3",
            "\u7c89\u7ea2\u6218\u4e89", "\u897f\u65bd", "\u7f09\u62ff\u6b7b\u795e", "\u6781\u901f\u72d9\u51fb",
            "\u5047\u9762\u9e33\u9e2f", "\u5026", "\u6606\u4ed1\u79d8\u53f21\uff1a\u65f6\u95f4\u5730\u8f74",
            "\u4e71\u4e16\u5b64\u661f\uff1a\u864e\u53f0\u592a\u5b50\u4f20\u5947",
            "\u4e8c\u6218\u53f2\u00b7\u5927\u6f20\u53ae\u6740", "\u8c1c\u8bed\u7684\u5de6\u8fb9",
            "\u85cf\u5730\u60c5\u4eba[\u7cbe\u54c1]", "\u540d\u4eba\u540d\u8a00\u90c1\u4e39\u8457",
            "\u739b\u683c\u4e3d\u7279 \u4e14\u884c\u4e14\u73cd\u60dc[\u7cbe\u54c1]", "2013\u8bed\u5f55",
            "\u5e7d\u9ed8\u7b11\u8bdd\u77ed\u4fe1", "\u7537\u5973\u60c5\u8bdd\u77ed\u4fe1",
            "\u6211\u548c\u8fd9\u4e2a\u4e16\u754c\u4e0d\u719f", "\u65b0\u7b11\u6b7b\u4f60\u4e0d\u507f\u547d1",
            "\u8001\u8336\u5ba2\u7ecf\u5178\u95f2\u8bdd[\u7cbe\u54c1]",
            "\u7801\u519c\uff08\u7b2c\u5341\u4e00\u671f\uff09[\u7cbe\u54c1]", "\u540d\u4eba\u540d\u8a00\u5f55",
            "\u66b4\u7259\u5c0f\u9b3c\u8bb2\u51b7\u7b11\u8bdd", "2005\u5e74\u4e2d\u56fd\u6b4c\u8bcd\u7cbe\u9009",
            "\u8c1a\u8bed\u89e3\u6790\u5927\u5168", "\u77ed\u4fe1\u4f53\u5fae\u578b\u5c0f\u8bf478\u5219",
            "\u77ed\u4fe1\u5c0f\u8bf430\u7bc7", "\u667a\u8da3\u77ed\u4fe11300\u6761",
            "\u91d1\u878d\u4ea7\u54c1\u9500\u552e\u5b9e\u52a1",
            "\u4f18\u79c0\u4e2d\u5c42\u8981\u61c2\u5f97\u7684\u5fc3\u7406\u5b66", "\u804c\u573a\u5973\u4eba\u82b1",
            "\u8001\u5e74\u4fdd\u5065\u4ea7\u4e1a\u5e02\u573a\u8425\u9500\u91d1\u5178", "\u5e7b\u89c9[\u7cbe\u54c1]",
            "\u4e2d\u56fd\u5f0f\u9886\u5bfc\u667a\u6167", "\u4e2d\u56fd\u5f0f\u9886\u5bfc\u827a\u672f",
            "\u4e16\u754c\u5f3a\u4f01\u4e1a\u9876\u5c16\u7559\u4eba\u4e4b\u9053", "\u7a81\u7834\u5b66\u4e60",
            "\u53ec\u5524\u5185\u5fc3\u7684\u5de8\u4eba\u00b7\u706b\u534e\u8457", "\u843d\u5b9e",
            "\u5408\u540c\u82f1\u8bed", "\u5317\u5927\u8d22\u5546\u8bfe", "\u94b1\u9014",
            "\u522b\u8ddf\u6211\u8bf4\u4f60\u61c2\u529e\u516c\u5ba4\u653f\u6cbb"};
    //用于保存提示语句
    private ArrayList<String> remindTexts = new ArrayList<String>();
    //用于记录提示到第几条了
    private int remindIndex = 0;
    //缓存此时grid上图片的title文字
    private ArrayList<String> gridBooks = new ArrayList<String>();
    //用于保存目前随机到的目标
    private String targetBook = "书架book";
    //书架里的书名
    private List<String> shelfBookNames = new ArrayList<String>();
    //用于记录随机到哪个位置
    private int targetIndex = 0;
    /**
     * Never reset, so lockouts fire on the 3rd, 6th, 9th wrong tap and so on.
     */
    private int wrongAnswerCount = 0;
    /**
     * Shared between startCountdown and its timer callbacks; reset to 5 at each lockout and
     * counted down once per second.
     */
    private int countdownSeconds = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs the "forget_code" behaviour event when the screen opens.
        BEvent.event("forget_code");
        // Defaults to false, so without the extra a correct answer only leads on to
        // AppLockActivity with the is_exit flag.
        closeAppLock = getIntent().getBooleanExtra("close_app_lock", false);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Forces the window fullscreen before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.forget_password);
        // Order matters: sizes must exist before initViews sets the grid margin, loadShelfBooks
        // must fill shelfBookNames before refreshGrid picks a target, and refreshGrid runs while
        // gridAdapter is still null, so it fills gridBooks without notifying.
        initSizesAndTexts();
        loadShelfBooks();
        refreshGrid();
        initViews();
    }

    /**
     * @Note 初始设置尺寸
     */
    private void initSizesAndTexts() {
        // The six hints are shown in this order on wrong taps and then repeat, via remindIndex
        // modulo the list size.
        remindTexts.add(APP.getString(R.string.app_lock_forget_password_remind1));
        remindTexts.add(APP.getString(R.string.app_lock_forget_password_remind2));
        remindTexts.add(APP.getString(R.string.app_lock_forget_password_remind3));
        remindTexts.add(APP.getString(R.string.app_lock_forget_password_remind4));
        remindTexts.add(APP.getString(R.string.app_lock_forget_password_remind5));
        remindTexts.add(APP.getString(R.string.app_lock_forget_password_remind6));

        // Only the width is measured; heights scale by the same factor, so each cell keeps its
        // design aspect ratio whatever the screen height.
        int windowW = getWindowManager().getDefaultDisplay().getWidth();

        //设计值
        float planSpacingW = 55;
        float planSpacingH = 60;
        float planItemW = 160;
        // Design cell height works out to 213.
        float planItemH = 212 + 1;
        float planMarginLR = 64;

        //总宽
        float allW = planSpacingW * 2 + planItemW * 3 + planMarginLR * 2;
        //按设计比例总宽的倍率即为缩放倍数
        float scale = windowW / allW;
        itemWidth = planItemW * scale;
        itemHeight = planItemH * scale;
        horizontalSpacing = planSpacingW * scale;
        verticalSpacing = planSpacingH * scale;
        gridMargin = planMarginLR * scale;
    }

    /**
     * @Note 读取书架上所有的书籍
     */
    private void loadShelfBooks() {
        shelfBookSource = new VisibleBookQuery();
        // Each cursor row is a visible shelf book; only its "name" column is read.
        Cursor cursor = shelfBookSource.queryVisibleBooks();
        while (cursor.moveToNext()) {
            String bookName = cursor.getString(cursor.getColumnIndex("name"));
            // Rows with a null name are skipped. The stored names go through
            // PATH.getBookNameNoQuotation, and that same string later becomes both the target and
            // a cell's title, so the click comparison matches it exactly.
            if (bookName != null)
                shelfBookNames.add(PATH.getBookNameNoQuotation(bookName));
        }
    }

    /**
     * @Note 依次变换目标书籍，循环遍历书架上的书
     */
    private void nextTargetBook() {
        //如果书架为空，则目标书名为书架为空
        if (shelfBookNames.size() == 0)
            targetBook = "书架为空";
        else
            targetBook = shelfBookNames.get(targetIndex % shelfBookNames.size());
        // Advances even when the shelf is empty. With three books the targets run book0, book1,
        // book2, book0, … one per refresh.
        targetIndex++;
    }

    private void initViews() {
        forgetPasswordLayout = findViewById(R.id.ll_forget_password);
        forgetPasswordTextView = (TextView) findViewById(R.id.tv_forget_password);
        forgetPasswordLayout.setOnClickListener(this);
        // Hidden until startCountdown shows it. Registering a click listener makes the overlay
        // clickable, so it absorbs taps on its own area even though onClick does nothing.
        forgetPasswordLayout.setVisibility(View.GONE);
        gridView = (GridView) findViewById(R.id.forget_password_gridview);
        // The cast relies on the grid's parent being a LinearLayout; the left and right margins
        // come from the scaled design margin.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        lp.leftMargin = (int) gridMargin;
        lp.rightMargin = (int) gridMargin;
        gridView.setLayoutParams(lp);
        remindTextView = (TextView) findViewById(R.id.tv_forget_remind);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The answer is judged by the title text shown in the tapped cell, because getItem
                // returns nothing to compare against.
                TextView forget_password_textview = (TextView) view.findViewById(R.id.forget_password_textview);
                //点击到正确的书籍图片，修改密码。
                if (targetBook.equals(forget_password_textview.getText())) {
                    gridView.setOnItemClickListener(null);//这里需要将点击事件置空，防止用于多次触发进入密码修改界面
                    if (closeAppLock) { //关闭应用锁
                        ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);//重置应用锁开关和密码，再新建一个activity
                        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);

                        // Unregistering a receiver that is not currently registered throws on
                        // Android, so the call is wrapped and any failure is ignored before the
                        // lock screen is restarted.
                        try {
                            if (getApplication() != null && APP.receiver != null)
                                getApplication().unregisterReceiver(APP.receiver);
                        } catch (Exception e) {
                        }

                        // Both branches open AppLockActivity; they differ only in which boolean
                        // extra, is_exit2 or is_exit, that activity receives.
                        Intent intent = new Intent(AppLockForgetPasswordActivity.this, AppLockActivity.class);
                        intent.putExtra("is_exit2", true);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(AppLockForgetPasswordActivity.this, AppLockActivity.class);
                        intent.putExtra("is_exit", true);
                        startActivity(intent);
                    }
                } else {//点了其它书，或者点了空格
                    wrongAnswerCount++;//答错次数增加
                    // With the counter never reset, the 3rd and 6th wrong taps each start a new
                    // countdown.
                    if (wrongAnswerCount % 3 == 0) {//每答错三次，锁定5秒
                        startCountdown();//启动倒计时
                    }
                    remindTextView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    // With six hints, the seventh wrong tap shows the first hint again.
                    remindTextView.setText(remindTexts.get(remindIndex % remindTexts.size()));//提示循环往复
                    remindIndex++;
                    // A wrong tap also moves the target to the next shelf book, so the question
                    // changes along with the grid layout.
                    refreshGrid();

                    gridView.startLayoutAnimation();//刷新grid内容后触发动画
                }
            }
        });
        // The adapter is created here but only attached after the delay below; until then the grid
        // shows no cells.
        gridAdapter = new BookGridAdapter();

        //延迟设置适配器和网格间距
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gridView.setAdapter(gridAdapter);
                gridView.setHorizontalSpacing((int) horizontalSpacing);
                gridView.setVerticalSpacing((int) verticalSpacing);
            }
        }, 300);
    }

    /**
     * 重新生成新的忘记密码的九宫格布局
     */
    public void refreshGrid() {
        //随机保留其中的2张图片
        Random random = new Random();


        //将上次的目标选项移除
        gridBooks.remove("书架为空");
        // Drops the marker and the previous target first, so neither survives among the cells kept
        // from the last grid. On the first call the list is empty and the initial "书架book" value
        // removes nothing.
        gridBooks.remove(targetBook);

        //切换到新的目标选项
        nextTargetBook();

        //随机移除gridview上的图片，只保留2张
        while (gridBooks.size() > 2) {
            int removeIndex = random.nextInt(gridBooks.size());
            gridBooks.remove(removeIndex);
        }

        //随机出一个不小于当前gridview上已存在图片个数的值
        int shelfBookIndex = gridBooks.size() + random.nextInt(9 - 1 - gridBooks.size());
        // Fills up to eight entries. A clashing random pick adds nothing, and the loop simply
        // draws again.
        while (gridBooks.size() < 9 - 1) {
            //当随机出的书架添加进来的值等于此时的gridBooks中图片个数并且此次刷新的目标不为书架为空，则将目标选项添加进gridview中
            if (gridBooks.size() == shelfBookIndex && !"书架为空".equals(targetBook)) {
                gridBooks.add(targetBook);
            } else {
                //随机一个bookTitles下标
                boolean isCanAdd = true;
                int randomIndex = random.nextInt(bookTitles.length);
                //图片库中选择的图片不能与grid上已有的图片或目标重复
                for (String existBook : gridBooks) {
                    if (bookTitles[randomIndex].equals(existBook) || bookTitles[randomIndex].equals(targetBook))
                        isCanAdd = false;
                }
                if (isCanAdd)
                    gridBooks.add(bookTitles[randomIndex]);
            }
        }

        // The marker is always appended last, leaving exactly nine entries to match the adapter's
        // fixed count.
        gridBooks.add("书架为空");

        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * @Note 锁定用户并显示倒计时
     */
    public void startCountdown() {
        // Disables gestures through the base class and shows the overlay for the whole countdown.
        setGuestureEnable(false);
        forgetPasswordLayout.setVisibility(View.VISIBLE);

        countdownSeconds = 5;
        // A new Timer is created for each lockout. Its task runs on the timer's own thread, so
        // each tick posts the view changes to the activity's handler.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {//计时开始
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks show 5, 4, 3, 2, 1, 0 one second apart. At 0 the overlay is
                        // hidden, the timer is cancelled and gestures return; the text is still
                        // set with 0 and the counter drops to -1 until the next start resets it.
                        if (countdownSeconds == 0) {//结束计时
                            forgetPasswordLayout.setVisibility(View.GONE);//还原功能
                            timer.cancel();
                            setGuestureEnable(true);
                        }
                        //显示计时状态
                        forgetPasswordTextView.setText(IMenu.file2ShelfHTML(APP.getString(R.string.app_lock_choose_books_error_remind2), countdownSeconds));
                        countdownSeconds--;
                    }
                });
            }
        };
        timer.schedule(task, 0, 1000);// 1s执行一次;
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the countdown overlay is visible, the back key is consumed so the lockout cannot
        // be dismissed with it.
        if (keyCode == KeyEvent.KEYCODE_BACK && forgetPasswordLayout.getVisibility() == View.VISIBLE)
            return true;//捕获返回键点击
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Caches a cell's title and icon views in the view's tag, so recycled cells skip the
     * findViewById lookups.
     */
    static class ViewHolder {
        private TextView titleView;
        private ImageView iconView;
    }

    private class BookGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at nine; this relies on refreshGrid always leaving gridBooks with nine entries
            // before the adapter is attached or notified.
            return 9;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            // Only newly inflated cells get the scaled width and height; recycled cells already
            // carry them.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = View.inflate(AppLockForgetPasswordActivity.this, R.layout.forget_password_item, null);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int) itemWidth, (int) itemHeight);
                view.setLayoutParams(lp);
                viewHolder.titleView = (TextView) view.findViewById(R.id.forget_password_textview);
                viewHolder.iconView = (ImageView) view.findViewById(R.id.forget_password_imageview);
                view.setTag(viewHolder);
            } else
                view = convertView;
            viewHolder = (ViewHolder) view.getTag();
            viewHolder.titleView.setText(gridBooks.get(position));

            // The empty-shelf marker cell gets its own icon; every other title shares the regular
            // book icon.
            if ("书架为空".equals(gridBooks.get(position)))
                viewHolder.iconView.setImageResource(R.drawable.forget_password_book_icon_null);
            else
                viewHolder.iconView.setImageResource(R.drawable.forget_password_book_icon);
            return view;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the push-right slide animation whenever the screen closes.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected boolean isAppLockPage() {
        // Tells the base class that this screen is part of the app lock flow.
        return true;
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // Multi-window mode is not supported here: the user gets a toast and the screen closes.
        if(isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            finish();
        }
    }
}
