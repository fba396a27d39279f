/*
 * Static helpers for the cartoon reader: they start the cartoon, chapter-list, fee and selection
 * screens, parse chapter headers and chapter lists from JSON, and create or update shelf records
 * through DBAdapter. A record created here stores its reading spot in the form written by
 * setReadPosition and read back by parseOpenPosition, and saveBook tags it by putting
 * DOWNLOADED_FLAG in mDownTotalSize, which isBookDownloaded checks later. parseHeader turns a
 * chapter header into a list of pages and cuts tall pages into strips numbered in one run.
 * Download requests go to CartoonDownloadManager, and sortDownloadItems orders its tasks by
 * chapter id.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonPaintHead.Page;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadTask;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.ActivityCartoonChapters;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartoonUtil {
    public static final int ERROR_PARSE_CODE = -100009;
    public static final String MSG_FILE_MISSING="File is No exsit";
    public static final String MSG_PARSE_ERROR="File is Parser Error";
    public static final String MSG_ID_NULL="cartoonId is null";
    public static final String PAGE_COUNT_KEY="pageCount";
    public static final String INDEX_KEY="index";
    public static final String TYPE_KEY="type";
    public static final String WIDTH_KEY="width";
    public static final String HEIGHT_KEY="height";
    public static final String URL_KEY="url";
    public static final String SIZE_KEY="size";
    public static final String PAGE_LIST_KEY="pageList";
    public static final String CHAP_NAME_KEY="chapName";
    public static final String EPUB_URL_KEY="epubURL";
    public static final String OPEN_TYPE_KEY="openType";
    public static final String READ_TYPE_KEY="readType";
    public static final int FLAG_ONE=1;
    public static final int FLAG_ON=1;
    public static final int FLAG_TRUE=1;
    public static final int FLAG_NONE=0;
    public static final int MODE_THREE=3;
    /**
     * saveBook writes this value into BookItem.mDownTotalSize, and isBookDownloaded and
     * isCartoonResType compare against it.
     */
    public static final int DOWNLOADED_FLAG=0x1111;
    public static final int LINE_LAYOUT_TYPE=0x1100;
    public static final String BOOK_ID_KEY="bookId";
    public static final String INITIAL_OPEN_TYPE_KEY="initialOpenType";
    public static final String READ_TYPE_ALT_KEY="readType";
    public static final String CUSTOM_OPEN_TYPE_KEY="customOpenType";
    /**
     * The prefix and suffix enclose "chapter-page" in mReadPosition. setReadPosition writes them
     * and parseOpenPosition looks for them, so changing either one breaks reading back positions
     * that are already stored.
     */
    private static final String READ_POS_PREFIX="$##";
    private static final String READ_POS_SUFFIX="##$";
    private static final String READ_POS_SEPARATOR="-";
    public static final int PAGE_LINE_UNIT=8;
    public static final int PAGE_SIZE_LIMIT=2000;
    /**
     * Created on first use by getDecodeOptions and then shared by every caller, so a change one
     * caller makes to it stays for all later decodes.
     */
    private static BitmapFactory.Options decodeOptions = null;
    public static final String ATTR_KEY="attr";
    public static final String BOOK_ID_JSON_KEY="bookId";
    public static final String BOOK_NAME_KEY="bookName";
    public static final String TOTAL_PAINT_KEY="totalcp";
    public static final String AUTHOR_KEY="author";
    public static final String STATUS_KEY="cs";
    public static final String VERSION_KEY="version";
    public static final String FREE_LIST_KEY="freecp";
    public static final String CHAPTERS_KEY="chapters";
    public static final String ID_KEY="id";
    public static final String CHAPTER_NAME_KEY="chapterName";
    public static final String SIZE_JSON_KEY="size";
    public static final String TIMESTAMP_KEY="timestamp";

    /**
     * Header JSON keys read by parseHeader. They differ in case from the bookId keys above.
     */
    public static final String BOOK_ID_KEY_ALT="bookID";
    public static final String BOOK_NAME_KEY_ALT="bookName";
    public static final String CHAP_ID_KEY="chapID";

    /**
     * The intent is built on the application context and started through APP. The passed activity
     * only supplies the slide-in-from-bottom transition.
     */
    public static final void openReFeePage(Activity activity, String url){
        Intent i=new Intent();  
        i.setClass(APP.getAppContext(), ActivityReFee.class);
        i.putExtra("url", url);
        APP.startActivity(i);
        Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
    }
    
    /**
     * A missing result or head shows the open-error toast. Otherwise the head's book id string
     * goes through Integer.parseInt, which throws on non-numeric text, and the chapter opens at
     * page 1 with no request code.
     */
    public static final void openCartoonFromHead(CartoonHeadResult result){
        if(result==null || result.mHead==null){
            APP.showToast(R.string.book_open_error);
            return;
        }
        startCartoonActivity(Integer.parseInt(result.mHead.mBookId),result.mHead.mChapID,1,false,0);
    }
    
    public static final void openCartoonPage(int bookId, int chapterId ,int pageId){
        openCartoonPageSingle(bookId,chapterId,pageId, false);
    }
    
    public static final void openCartoonPageSingle(int bookId, int chapterId ,int pageId, boolean single){
        startCartoonActivity(bookId,chapterId,pageId, single, 0);
    }
    
    public static final void openCartoonPageForResult(int bookId, int chapterId ,int pageId, int requestCode){
        startCartoonActivity(bookId,chapterId,pageId, false, requestCode);
    }
    
    /**
     * Shared launcher behind the open* helpers. A chapter id below 1 becomes 1. A book id or page
     * id of exactly 0 stops here with a toast and message 920045, and a negative page id becomes
     * 1. A requestCode of 0 starts the activity normally, and any other value starts it for a
     * result.
     */
    public static final void startCartoonActivity(int bookId, int chapterId ,int pageId, boolean single, int requestCode){
        if(chapterId<1){
            chapterId=1;
        }   
        if(bookId==0 || chapterId==0 || pageId==0){
            APP.showToast(R.string.book_open_error);
            APP.sendEmptyMessage(920045);
            return;
        }
        
        if(pageId<1){
            pageId=1;
        }   
        Intent i=new Intent();
        i.setClass(APP.getAppContext(), ActivityCartoon.class);
        i.putExtra("cartoonId", String.valueOf(bookId));
        i.putExtra("paintId",chapterId);
        i.putExtra("pageId",pageId);
        // Unless single is set, SINGLE_TOP lets a running top ActivityCartoon take the new intent
        // instead of a new instance being created. CLEAR_TOP is always added, so activities above
        // an existing reader are closed.
        if (!single) i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(requestCode == 0) APP.startActivity(i); 
        else APP.startActivityForResult(i, requestCode);
    }
    

    /**
     * Pages whose index is Integer.MIN_VALUE or MAX_VALUE count as invalid, the same as a null
     * page.
     */
    public static final boolean isInvalidPage(CartoonPaintHead.Page page){
        return page==null || page.index==Integer.MIN_VALUE || page.index==Integer.MAX_VALUE;
    }
    
    /**
     * Only fee types 11 and 9 return true.
     */
    public static final boolean isFeeType(int feeType){              
          return 11==feeType || feeType==9;
    }
    
    /**
     * Returns null for empty input or for any JSONException. One is thrown when a required key is
     * missing: bookID, bookName, chapID, chapName or pageList, and for each page index, type, url,
     * width and height. epubURL, readType, openType and size are optional. If pageList is empty,
     * mPages is not set.
     */
    public static final CartoonPaintHead parseHeader(String str){
        if (StringUtil.isEmpty(str)){
            return null;
        }
        CartoonPaintHead chapter = null;
        try {
            JSONObject jobj = new JSONObject(str);
            chapter = new CartoonPaintHead();            
            chapter.mBookId=jobj.getString(BOOK_ID_KEY_ALT);
            chapter.mBookName=jobj.getString(BOOK_NAME_KEY_ALT);
            chapter.mChapID=jobj.getInt(CHAP_ID_KEY);
            chapter.mChapName=jobj.getString(CHAP_NAME_KEY);
            chapter.mEpubURL=jobj.optString(EPUB_URL_KEY);
            chapter.mReadType=jobj.optInt(READ_TYPE_KEY);
            chapter.mOpenType=jobj.optInt(OPEN_TYPE_KEY);
            JSONArray pageArray = jobj.getJSONArray(PAGE_LIST_KEY);
            if (pageArray != null && pageArray.length() > 0) {
                List<Page> pages = new ArrayList<Page>();
                JSONObject pageObj;
                // pagePostion counts the output pages, so indices run 1, 2, 3… across the chapter
                // whether or not pages were split. The index from the JSON survives only in
                // offset.
                int pagePostion=0,pageSize;
                int len = pageArray.length();
                for (int i = 0; i < len; i++) {
                    Page page = new Page(chapter);
                    pageObj = pageArray.getJSONObject(i);                    
                    page.index = pageObj.getInt(INDEX_KEY);
                    page.title = pageObj.getString(TYPE_KEY);
                    page.imageUrl = pageObj.getString(URL_KEY);
                    page.width = pageObj.getInt(WIDTH_KEY);
                    page.height = pageObj.getInt(HEIGHT_KEY);
                    page.type = pageObj.optInt(SIZE_KEY);
                    page.head = chapter;
                    // For a page that is not split, offset keeps the JSON index, fileSize is the
                    // top y of 0, and sequence is the bottom y, equal to the full height.
                    page.offset=page.index;
                    page.fileSize=0;
                    page.sequence=page.height;
                    // Once one page reports isLongPage, the whole chapter switches to the strip
                    // layout. The page itself is cut by the branch below.
                    if(page.isLongPage()){
                        //出现长图，使用坐标切图，转换成条纹布局
                        chapter.changeReaderTypeToLine();
                    }
                    if(page.isLongPage()){
                        //每条1000
                        int lastHei=page.height%1000;
                        // Example: with a height of 2500 and pagePostion 0, there are two full
                        // strips, each 1000 high, with index 1 and 2, fileSize 0 and 1000, and
                        // sequence 1000 and 2000. A 500-high remainder follows with index 3,
                        // fileSize 2000 and sequence 2500. pagePostion ends at 3.
                        pageSize=page.height/1000;
                        int j=0;
                        for(;j<pageSize;j++){
                            Page pageLine=new Page(chapter);
                            pageLine.title=page.title;
                            pageLine.width=page.width;
                            pageLine.imageUrl=page.imageUrl;
                            pageLine.offset=page.index;
                            pageLine.height=1000;
                            // Strips keep the source image URL and use fileSize and sequence as
                            // the top and bottom y of their slice. The next index continues from
                            // pagePostion.
                            pageLine.index=pagePostion+j+1;
                            pageLine.fileSize=j*1000;
                            pageLine.sequence=(pageLine.fileSize+1000);
                            pageLine.type=page.type;
                            pageLine.head=chapter;
                            pages.add(pageLine);
                        }
                        //兼容头部没有整除1000，剩余的高度也生成一页
                        if(lastHei!=0){
                            Page pageLine=new Page(chapter);
                            pageLine.title=page.title;
                            pageLine.width=page.width;
                            pageLine.imageUrl=page.imageUrl;
                            pageLine.offset=page.index;                            
                            pageLine.index=pagePostion+j+1;
                            pageLine.height=lastHei;
                            pageLine.fileSize=j*1000;
                            pageLine.sequence=(pageLine.fileSize+lastHei);
                            pageLine.type=page.type;
                            pageLine.head=chapter;
                            pages.add(pageLine);
                            // Counts the remainder strip. The full strips are added to pagePostion
                            // by the line below.
                            pagePostion++;
                        } 
                        
                        pagePostion=pagePostion+j;
                        
                    }else{
                        pagePostion++;
                        page.index=pagePostion;
                        pages.add(page);
                    }
                }
                if (pages.size() > 0) {
                    chapter.mPages = pages;
                }
            }
        } catch (JSONException e) {
            chapter = null;
            LOG.E("CartoonLoader", "parseHeader()---json parse exception");
        }
        return chapter;
    }
    
    /**
     * The progress dialog is tied to key. When it is cancelled, the callback's data is cast to a
     * String path and the FeeManager task for that path is removed.
     */
    public static final void showOpeningDialogForBook(String key){
        APP.showProgressDialog(APP.getString(R.string.opening_tip), new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object data) {
                String path=(String)data;
                FeeManager.getInstance().removeTask(path);
            }
            
        }, key);
    }
    
    /**
     * Same as above, but cancelling the dialog cancels the CartoonHeadManager task for the path
     * instead.
     */
    public static final void showOpeningDialogForDownload(String key){
        APP.showProgressDialog(APP.getString(R.string.opening_tip), new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object data) {
                String path=(String)data;
                CartoonHeadManager.getInstance().cancelTask(path);
            }
            
        }, key);
    }
    /**
     * Always reports MB or GB, never KB. For example, 1572864 bytes is 1.5 MB and gives "1.50MB",
     * and 512 KB gives "0.50MB". Only sizes above 1024 MB switch to GB, so exactly 1024 MB prints
     * "1024.00MB".
     */
    public static String formatSize(final long fileS) {
        String fileSizeString = "";

        float kb = fileS / 1024.0F;
        float mb = kb / 1024;
        float gb = mb / 1024;

        DecimalFormat df = new DecimalFormat("0.00");

        if (mb > 1024) {
            fileSizeString = df.format(gb) + "GB";
        } else {
            fileSizeString = df.format(mb) + "MB";
        }

        return fileSizeString;
    }
    
    /**
     * The screen width minus 15dp of padding is divided by a 115dp column width and rounded down,
     * with at least 3 columns. Example: at 1080 px and density 3 that is (1080-45)/345 = 3.
     */
    public static int getColumnCount(Context ctx) {
        int w = DeviceInfor.DisplayWidth();
        int padding = Util.dipToPixelRounded(ctx, 15);
        int linecount = ((w - padding) / Util.dipToPixelRounded(ctx, 115));
        if(linecount<3){
            linecount=3;
        }
        return linecount;
    }
    
    /**
     * Codes 1 to 4 map to WIFI, 2G, 3G and 4G, and -1 maps to the "no network" string. Any other
     * code keeps the default "2G".
     */
    public static String getNetTypeName(){
        int netTypeint = DeviceInfor.parserNetType() ;
        String nettype= "2G";
        switch(netTypeint){
        case -1:
            nettype = APP.getString(R.string.cartoon_net_invalid);
            break;
        case 1:
            nettype = "WIFI";
            break;
        case 2:
            nettype = "2G";
            break;
        case 3:
            nettype = "3G";
            break; 
        case 4:
            nettype = "4G";
            break;          
        }
    
        return nettype;
    }
    
    /**
     * Examples: book "123", chapter 4 gives "123_4", and getCoreKey("123",4,true) gives
     * "Core_123_4_true".
     */
    public static String getChapterKey(String id,int chapterId){
        return id+"_"+chapterId;
    }
    
    public static String getCoreKey(String cartoonId,int chapterId,boolean onlineType){
        return "Core_"+cartoonId+"_"+chapterId+"_"+onlineType;
    }
    
    public static String getPageCacheKey(String cartoonId,int chapterId,int pageId){
        return "PageCache_"+cartoonId+"_"+chapterId+"_"+pageId;
    }
    
    /**
     * RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha channel, so
     * cartoon images decode at half the memory.
     */
    public static BitmapFactory.Options getDecodeOptions() {
        if(decodeOptions == null){
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return decodeOptions;
    }
    
    /**
     * Writes w*h*4 bytes in row-major order (offset = (y*w + x)*4), with each ARGB color int
     * stored low byte first: blue, green, red, alpha. Example: at width 2, pixel (1,1) starts at
     * byte 12.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        byte[] bs = new byte[w * h * 4];
        int pixel;
        int offset;
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                pixel = bitmap.getPixel(i, j);
                offset = (j * w + i) * 4;
                bs[offset] = (byte) (pixel & 0xFF);
                bs[offset + 1] = (byte) ((pixel >> 8) & 0xFF);
                bs[offset + 2] = (byte) ((pixel >> 16) & 0xFF);
                bs[offset + 3] = (byte) (pixel >> 24 & 0xFF);
            }
        }
        return bs; 
    }
    
    /**
     * Returns -1 for a null item. Otherwise it marks the item as a cartoon with DOWNLOADED_FLAG
     * and type 5, then returns the row id from DBAdapter, which callers store in mID. A sync call
     * uses insertUpdateBook keyed by mBookID, and any other call uses a plain insertBook.
     */
    public static final long saveBook(BookItem bookItem,boolean isSyncOp){
        if(bookItem == null){
            return -1;
        }
        bookItem.mDownTotalSize=DOWNLOADED_FLAG;
        bookItem.mType=5;
        return isSyncOp?DBAdapter.getInstance().insertUpdateBook(bookItem, bookItem.mBookID):
                         DBAdapter.getInstance().insertBook(bookItem);
    }
    
    public static final boolean isBookDownloaded(BookItem bookItem){
        return bookItem!=null&&bookItem.mDownTotalSize==DOWNLOADED_FLAG;                   
    }
    
    public static final boolean isCartoonResType(int resType){
        return resType==DOWNLOADED_FLAG;
    }
    
    /**
     * Example: chapter 3, page 7 gives "$##3-7##${\"modelIndexSupport\":0}". Only the part between
     * the markers is read back by parseOpenPosition.
     */
    public static final void setReadPosition(BookItem bookItem,int chapterId,int pageId){
        StringBuilder builder = new StringBuilder(20);
        builder.append(READ_POS_PREFIX)
               .append(chapterId)
               .append(READ_POS_SEPARATOR)
               .append(pageId)
               .append(READ_POS_SUFFIX)
               .append("{\"modelIndexSupport\":0}");
        
        bookItem.mReadPosition = builder.toString();
    }
    /**
     * Returns {chapter, page} and starts from {1,1}. A failure, such as null input or a
     * non-numeric part, is caught and logged, and the values not yet parsed keep their defaults.
     * For example, "$##5##$" sets the chapter to 5 and leaves the page at 1.
     */
    public static final int[] parseOpenPosition(String readPostion){
        int[] pos={FLAG_ONE,FLAG_ONE};
        try{
            int start=readPostion.indexOf(READ_POS_PREFIX)+READ_POS_PREFIX.length();
            int end=readPostion.indexOf(READ_POS_SUFFIX);
            String[] ps =readPostion.substring(start, end).split(READ_POS_SEPARATOR);
            pos[0]=Integer.parseInt(ps[0]);
            pos[1]=Integer.parseInt(ps[1]);
        }catch(Exception e){
            Log.i("Book_Cartoon", "convertOpenPosition(): convert error");
        }
        return pos;
    }
    
    public static final BookItem getOrCreateBook(String cartoonId,int chapterId,int pageId){
        return createOrUpdateBook( cartoonId,chapterId,pageId,null);
    }
    
    public static final BookItem createOrUpdateBook(String cartoonId,int chapterId,int pageId,String  bookName){
        return createBookWithSync( cartoonId, chapterId, pageId,bookName,0,false,null);
    }
    
    /**
     * A blank id returns null, and a non-numeric id makes Integer.parseInt throw. An existing
     * record is returned unchanged unless isSyncOp is set. In that case, as when no record exists,
     * a new item is built at the chapter path, given its read position, and saved. The
     * CartoonHelper new-book flag tells whether one was created.
     */
    public static final BookItem createBookWithSync(String cartoonId,int chapterId,int pageId,String  bookName,int bookSrc,boolean isSyncOp,String picPath){
        if(StringUtil.isBlank(cartoonId)){
            return null;
        }
        BookItem mBookItem = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        if (mBookItem == null || isSyncOp) {
			mBookItem = new BookItem(PATH.getPaintPath(cartoonId, String.valueOf(chapterId)));
			if (!StringUtil.isEmpty(bookName)) {
                mBookItem.mName = bookName;
            }
			mBookItem.mBookID = Integer.parseInt(cartoonId);
			mBookItem.mReadTime = System.currentTimeMillis();
			mBookItem.mLastUpdateDate = System.currentTimeMillis();
			mBookItem.mBookSrc = bookSrc;
			setReadPosition(mBookItem, chapterId, pageId);
			mBookItem.mID = saveBook(mBookItem, isSyncOp);
			// The sync path hands the file and picPath, stored under alreBexPathTmp, to message
			// 122. Other paths move the book to the front of the shelf order and may fetch its
			// cover.
			if (isSyncOp) {
				Bundle bundle = new Bundle();
				bundle.putString("alreBexPathTmp", picPath);
				APP.sendMessage(122, mBookItem.mFile, bundle);
			} else {
				DBAdapter.getInstance().pushBookToFirstOrder(mBookItem.mID);
				String coverUrl = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + cartoonId);
				// The cover request is made only on the main thread, and only when no cover file
				// exists at the target path yet.
				if (Looper.myLooper() == Looper.getMainLooper()) {

					String coverSavePath = PATH.getCoverPathName(PATH.getPaintPath(cartoonId, String.valueOf(chapterId)));
					if (!FILE.isExist(coverSavePath))
						VolleyLoader.getInstance().get(coverUrl, coverSavePath, null);
				}
			}

			CartoonHelper.setNewBook(true);
        }else{
            CartoonHelper.setNewBook(false);
        }
        
        return mBookItem;
    }
    
    /**
     * Like createBookWithSync without sync: no blank-id check and no cover download. It also
     * stores the author. An existing record is returned untouched.
     */
    public static final BookItem createBookWithAuthor(String cartoonId,int chapterId,int pageId,String  bookName,String  author,int bookSrc){
        BookItem mBookItem = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        if (mBookItem == null) {
            mBookItem = new BookItem(PATH.getPaintPath(cartoonId, String.valueOf(chapterId)));            
            mBookItem.mBookID=Integer.parseInt(cartoonId);
            mBookItem.mReadTime = System.currentTimeMillis();
            mBookItem.mLastUpdateDate = System.currentTimeMillis();   
            mBookItem.mName = bookName;
            mBookItem.mAuthor=author;
            mBookItem.mBookSrc=bookSrc;
            setReadPosition(mBookItem,chapterId,pageId);
            mBookItem.mID=saveBook(mBookItem,false);
            DBAdapter.getInstance().pushBookToFirstOrder(mBookItem.mID);
            CartoonHelper.setNewBook(true);
         }else{
             CartoonHelper.setNewBook(false);
         }
        
        return mBookItem;
    }
    
    /**
     * Unlike the creators above, an existing record gets the new name, and updateBookPinyinAndTime
     * writes that name back to the database.
     */
    public static final BookItem createOrUpdateBookName(String cartoonId,int chapterId,int pageId,String  bookName){
        BookItem mBookItem = DBAdapter.getInstance().queryBookID(Integer.parseInt(cartoonId));
        if(null==mBookItem){
            mBookItem = new BookItem(PATH.getPaintPath(cartoonId, String.valueOf(chapterId)));
            mBookItem.mBookID=Integer.parseInt(cartoonId);
            mBookItem.mReadTime = System.currentTimeMillis();
            mBookItem.mLastUpdateDate = System.currentTimeMillis();                       
            setReadPosition(mBookItem,chapterId,pageId);
            mBookItem.mName = bookName;
            mBookItem.mID=saveBook(mBookItem,false);
            DBAdapter.getInstance().pushBookToFirstOrder(mBookItem.mID);            
            CartoonHelper.setNewBook(true);
        }else{
            CartoonHelper.setNewBook(false);
            mBookItem.mName = bookName;
            updateBookPinyinAndTime(mBookItem);
        }
        
        return mBookItem;
    }
    
    public static final BookItem queryBookById(String cartoonId){
        if(TextUtils.isEmpty(cartoonId)){
            return null;
        }
        return DBAdapter.getInstance().queryBookID(
                Integer.parseInt(cartoonId));
    }
    

    
    /**
     * Does work only when the book has no database record yet. The file moves to the standard
     * chapter path unless it is already there, and then a record is created. If a record exists,
     * the file stays where it is.
     */
    public static final void moveBookAndSave(String fullPath,String cartoonId,int chapterId,int pageId,int bookSrc){
        BookItem bookItem=queryBookById(cartoonId);
        if(bookItem==null){
        	//move to book shelf folder
            String newBookFullPath = PATH.getPaintPath(cartoonId, String.valueOf(chapterId));
            if(!newBookFullPath.equals(fullPath)) FILE.rename(fullPath, newBookFullPath);
            
            //save database
            createBookWithSync(cartoonId,chapterId,pageId,null,bookSrc,false,null);
        }
        
    }
    /**
     * A null or empty name gives pinyin for "". The read and update times are refreshed before
     * updateBook, and the book moves to the front only when the shelf is sorted by time.
     */
    public static final void updateBookPinyinAndTime(BookItem book) {
        if (book != null) {
            String name = TextUtils.isEmpty(book.mName) ? "" : book.mName;
            book.mPinYin = core.getPinYinStr(name);
            book.mPinYinAll = SearchLocalBookUtil.getPinYin(name);
            book.mReadTime = System.currentTimeMillis();
            book.mLastUpdateDate = System.currentTimeMillis();
            DBAdapter.getInstance().updateBook(book);
            if (BookSHUtil.isTimeSort()) {
                DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            }
        }
    }
    /**
     * Returns false when the file has no property or is not a ZY cartoon. The file is moved only
     * if nothing exists at the target path yet, so an existing copy is kept. The book then opens
     * at page 1, and a request code of 0 means a plain start.
     */
    public static final boolean importZYCartoonFile(String fullPathName){
        Book_Property book = LayoutCore.getFileBookProperty(fullPathName);
        if(book==null || !book.isZYCartoon()){
            return false;
        }
        int bookId=book.getBookId();
        int paintId=book.getCartoonPaintId();
        final String newBookFullPath = PATH.getPaintPath(String.valueOf(bookId), String.valueOf(paintId));
        if (!FILE.isExist(newBookFullPath)) {
            FILE.rename(fullPathName, newBookFullPath);
        }
        openCartoonPageForResult(book.getBookId(), paintId, FLAG_ONE,0);
        return true;
    }
    
    public static final String getShareCartoonPicPath(String pathAppend){
        return PATH.getCacheDir() + "Share_Cartoon_Pic" + pathAppend;
    }
    
    public static final void showSelectionsFragment(String id, String title, int totalCount) {
        // Calls inside the 1500 ms quick-click window do nothing. Otherwise the SelectionsFragment
        // page is opened through UrlRouter, with a bundle holding id, reqType 28 and totalCount
        // -1.
        if (!Util.inQuickClick(1500L)) {
            SelectionsFragment selectionsFragment = new SelectionsFragment();
            final Bundle bd=new Bundle();
            bd.putString("id", id);
            bd.putInt("reqType", 28);
            bd.putInt("totalCount", -1);
            selectionsFragment.setArguments(bd);
            UrlRouter.openUrlInternal(true, APP.getCurrActivity(), UrlRouter.buildPageUrl("SelectionsFragment"), bd, -1, true);
        }
    }
    
    /**
     * 下载漫画：章节id大于0时按计费地址建立该章节的任务并开始下载，否则开始该漫画已加入的任务
     */
    public static final void startDownload(String cartoonId, int paintId, int downloadStatus) {
        if (paintId > 0) {
            // Example: cartoon "123", chapter 4 gives a fee URL ending in 123&cp=4&rt=3 followed
            // by the FeeManager pay parameters.
            String feeUrl = URL.appendURLParam(URL.URL_CHAP_FEE + cartoonId + "&cp=" + paintId + "&rt=3"
                    + FeeManager.getInstance().buildPayParams());
            ArrayList<CartoonDownloadTask> tasks = new ArrayList<CartoonDownloadTask>();
            tasks.add(CartoonDownloadManager.getInstance().createTask(cartoonId, paintId, feeUrl, ""));
            // added as waiting (action 8), so the queue starts them one after the other
            CartoonDownloadManager.getInstance().addRequests(cartoonId, tasks);
        } else {
            CartoonDownloadManager.getInstance().waitCartoon(cartoonId);
        }
    }

    public static final void startCartoonChapters(String cartoonId,int paintId, String bookName){
        Intent it=new Intent(APP.getAppContext(),ActivityCartoonChapters.class);
        it.putExtra("cartoonId", cartoonId);
        it.putExtra("bookName", bookName);
        it.putExtra("readingChapterId",paintId);
        APP.startActivity(it);
    }
    
    public static final boolean isCartoonType(int resType){
        return 2==resType;
    }
    
    /**
     * A missing file returns "" instead of throwing, and callers such as getPaintCount then fail
     * in JSON parsing. The bytes are decoded as UTF-8, and both streams are closed in finally even
     * when a read throws.
     */
    public static final String readFileToString(String path) throws IOException {
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			File f = new File(path);
			if (!f.exists()) return "";
			baos = new ByteArrayOutputStream();
			bis = new BufferedInputStream(new FileInputStream(f));
			byte[] buff = new byte[4096];
			int len = 0;
			while ((len = bis.read(buff, 0, 4096)) > 0) {
				baos.write(buff, 0, len);
			}
			return new String(baos.toByteArray(), "UTF-8");
		} finally {
			FILE.close(bis);
			FILE.close(baos);
		}
	}
    
    /**
     * Throws JSONException if attr or any of its required keys is missing: bookId, bookName,
     * totalcp, author, cs and version. The timestamp, freecp and chapters keys are optional. A
     * chapter is free when its id is in freecp; for example, with freecp [1,2], chapter 3 is not
     * free.
     */
    public static final ParserPaints parsePaints(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        JSONObject attr = object.getJSONObject(ATTR_KEY);
        JSONArray freeList = object.optJSONArray(FREE_LIST_KEY);
        String cartoonId = attr.getString(BOOK_ID_JSON_KEY);
        String cartoonName = attr.getString(BOOK_NAME_KEY);
        int cartoonTotals = attr.getInt(TOTAL_PAINT_KEY);
        String cartoonAuthor = attr.getString(AUTHOR_KEY);
        String cartoonCs = attr.getString(STATUS_KEY);
        int cartoonV = attr.getInt(VERSION_KEY);
        long timestamp = attr.optLong(TIMESTAMP_KEY);
        ParserPaints property = new ParserPaints();
        property.mVersion = cartoonV;
        property.mCartoonId = cartoonId;
        property.mCartoonAuthor = cartoonAuthor;
        property.mCartoonName = cartoonName;
        property.mCartoonTotalPaint = cartoonTotals;
        property.mCartoonStatus = cartoonCs;
        property.timeStamp = timestamp;
        
        int size = freeList == null ? 0 : freeList.length();
        List<Integer> frees = new ArrayList<Integer>(size);
        for(int i = 0;i < size;i++) frees.add(freeList.getInt(i));
        
        JSONArray chapList = object.optJSONArray(CHAPTERS_KEY);
        size = chapList == null ? 0 : chapList.length();
        for (int i = 0; i < size; i++) {
            JSONObject chapter = chapList.getJSONObject(i);
            int id = chapter.getInt(ID_KEY);
            String name = chapter.getString(CHAPTER_NAME_KEY);
            int cSize = chapter.optInt(SIZE_JSON_KEY);
            CartoonPaint paint = new CartoonPaint(cartoonId, id, name, cSize);
            paint.isFree = frees.contains(id);
            property.add(paint);
        }
        return property;
    }
    
    /**
     * Reads the saved chapter-list file and counts its chapters. A missing file ends up as a
     * JSONException from the empty string, and any JSON or IO error gives 0.
     */
    public static final int getPaintCount(final String cartoonId) {
        final String onlinePath = PATH.getPaintListPath(cartoonId);
        try {
            ParserPaints paintsInfo = parsePaints(readFileToString(onlinePath));
            return paintsInfo.getSize();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sorts in place by ascending paintId. Null lists and lists with fewer than two items are left
     * as they are.
     */
    public static final void sortDownloadItems(final ArrayList<CartoonDownloadTask> items) {
        if (items == null || items.size() < 2) {
            return;
        }
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareTasks((CartoonDownloadTask) lhs, (CartoonDownloadTask) rhs);
            }

            public int compareTasks(CartoonDownloadTask lhs, CartoonDownloadTask rhs) {
                return lhs.paintId < rhs.paintId ? -1 : 1;
            }
        });
    }
}
