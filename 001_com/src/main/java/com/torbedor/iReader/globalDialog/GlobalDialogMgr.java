/*
 * Fetches the server's list of pop dialogs and floating banners, caches the raw response to a JSON
 * file, and picks the entry that matches the page being shown. fetchDialogData requests the data.
 * parseDialogJson appends beans to two copy-on-write lists and preloads each picture into the
 * cache directory under its URL's hashCode; it falls back to the saved file when the request or
 * parse fails. A page is a location string built from a target and an optional key. The last
 * target/key given to checkToShowDialog or checkToShowFloat is kept as shared state for later
 * lookups and reports. An entry matches when the current time is inside its start/end window and
 * one of its comma-separated pageLocation fragments occurs in the location. Closed or dismissed
 * entries are remembered through SPHelperTemp so they are not offered again.
 */
package com.torbedor.iReader.globalDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.globalDialog.bean.GlobalDialogBean;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import app.push.BreakPayDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalDialogMgr {

    /**
     * Pop entries, created lazily when the first pop bean is parsed, so the list is null until
     * then. Each parse appends in reverse server order, and nothing in this class clears the list.
     */
    private CopyOnWriteArrayList<GlobalDialogBean> popDialogList;
    /**
     * Float entries, with the same lazy creation and reverse-order appending as popDialogList.
     */
    private CopyOnWriteArrayList<GlobalDialogBean> floatDialogList;

    /**
     * The pop dialog last built by showPopDialog. Its dismiss listener resets it to null, but
     * dismissIfMismatched detaches that listener first, so after such a dismissal the reference
     * stays set.
     */
    private ZYDialog currentDialog;

    public static final String KEY_TARGET = "target";
    public static final String KEY = "key";

    /**
     * Last page handed to checkToShowDialog or checkToShowFloat. The network callback,
     * getCurrentLocation and report arguments read it later, so they reflect the most recent page,
     * not the one that started an async step.
     */
    private String currentTarget;
    private String currentKey;

    /**
     * Preference key for the id of the float entry the user closed. Only one id is kept, so a
     * later close replaces the earlier one.
     */
    public static final String SP_DELETED_FLOAT_ID = "deleted_float_id";

    /**
     * Preference key for "<id>_<date>" of the last pop entry clicked, closed or dismissed.
     * findPopDialog splits it at the underscore.
     */
    public static final String SP_SHOW_DATE = "dialog_show_date";
    public static final String FILE_JSON_DIALOG = "global_dialog.json";

    /**
     * Holder idiom: INSTANCE is created once, the first time getInstance touches this nested
     * class.
     */
    private static class InstanceHolder{
        private static final GlobalDialogMgr INSTANCE = new GlobalDialogMgr();
    }

    private GlobalDialogMgr() {

    }

    public static final GlobalDialogMgr getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 请求弹窗和浮窗的JSON数据
     */
    public void fetchDialogData() {

        StringBuilder urlSb = new StringBuilder(URL.URL_GLOBAL_DIALOG);

        String url = URL.appendURLParam(urlSb.toString());

        HttpChannel httpChannel = new HttpChannel();
        // Event 5 delivers the body in obj and is parsed as fresh server data. Event 0 parses the
        // cached file instead and re-runs checkToShowDialog for the remembered page, which holds
        // null target/key if no page has asked yet.
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase paramHttpClient, int what, Object obj) {
                switch (what){
                    case 5:
                        LOG.I("fetchDialogData", obj.toString());
                        parseDialogJson(obj.toString(),false);
                        break;
                    case 0:
                        loadLocalData();
                        checkToShowDialog(currentTarget,currentKey);
                        break;
                    default:
                        break;
                }
            }
        });

        LOG.I("fetchDialogData", url);
        // The request is asynchronous, so the lists stay null or unchanged until the callback
        // parses a result.
        httpChannel.get2(url);
    }

    /**
     * Accepts only code 0 with a body of the form {list:{pop:[],float:[]}, time}. Fresh data is
     * written to disk before the lists are read. If any step throws on fresh data, the cache (now
     * the new response) is parsed instead. A failure while parsing cached data is only logged,
     * which keeps the fallback from recursing.
     */
    private void parseDialogJson(String resData,boolean isLocalData) {
        try {
            JSONObject re = new JSONObject(resData);
            int code = re.optInt("code");
            if(code == 0){
                JSONObject body = re.optJSONObject("body");
                if(body == null){
                    return;
                }

                // Saving happens before the lists are parsed, so a response whose lists later fail
                // still replaces the previous cache.
                if(!isLocalData){
                    saveData(resData);
                }

                // A missing list object skips both arrays but still lets the server time be read
                // below.
                JSONObject list = body.optJSONObject("list");
                if(list != null){
                    JSONArray dialoglist = list.optJSONArray("pop");
                    JSONArray floatlist = list.optJSONArray("float");

                    if(dialoglist != null && dialoglist.length() > 0){
                        // Walking from last to first reverses the order. Server pop [A,B,C]
                        // becomes [C,B,A], so findPopDialog, which returns the first match,
                        // prefers the last server entry among overlapping ones.
                        for(int i = dialoglist.length() - 1;i >= 0;i--){
                            JSONObject obj = (JSONObject)dialoglist.get(i);
                            if(popDialogList == null){
                                popDialogList = new CopyOnWriteArrayList<>();
                            }
                            GlobalDialogBean bean = JSON.parseObject(obj.toString(), GlobalDialogBean.class);
                            if(bean != null){

                                // The picture is fetched now so the file is already cached when
                                // showPopDialog or showFloatDialog looks for it.
                                preloadPopImage(bean.picUrl);

                                popDialogList.add(bean);
                            }
                        }
                    }

                    if(floatlist != null && floatlist.length() > 0){
                        for(int i = floatlist.length() - 1;i >= 0;i--){
                            JSONObject obj = (JSONObject)floatlist.get(i);
                            if(floatDialogList == null){
                                floatDialogList = new CopyOnWriteArrayList<>();
                            }
                            GlobalDialogBean bean = JSON.parseObject(obj.toString(), GlobalDialogBean.class);
                            if(bean != null){

                                preloadFloatImage(bean.picUrl);

                                floatDialogList.add(bean);
                            }
                        }
                    }
                }

                if(!isLocalData){
                    // Server time arrives in seconds and is stored in milliseconds (1000 becomes
                    // 1000000). It is set only while the stored value is still -1, so later
                    // responses and cached data never change it.
                    long startServerTime = body.optLong("time");
                    if(Util.getServerTime() == -1L && startServerTime > 0L){//保证每次登入第一次可以取到时
                        Util.setServerTime(startServerTime * 1000L);
                    }
                }
            }
        }catch (Throwable e){
            LOG.e(e);
            // Only fresh data falls back to the cache. For cached data this guard stops the
            // fallback from calling itself again.
            if(!isLocalData) {
                loadLocalData();
            }
        }
    }

    /**
     * Parses the cached response if the file exists, as local data: it is not re-saved and does
     * not set server time. A missing file leaves the lists as they were.
     */
    private void loadLocalData(){
        String advPath = getDataPath();
        if (FILE.isExist(advPath)) {
            String content = FILE.read(advPath);
            parseDialogJson(content, true);
        }
    }

    /**
     * Replaces the cache file: the old copy is deleted first. The bytes come from getBytes(),
     * which uses the platform default charset.
     */
    private void saveData(String content){
        String path = getDataPath();
        FILE.delete(path);
        FILE.writeFile(content.getBytes(), path);
    }

    /**
     * The cache directory string is concatenated directly with the file name, so it is expected to
     * end with a separator.
     */
    private String getDataPath(){
        return PATH.getCacheDir() + FILE_JSON_DIALOG;
    }

    /**
     * Records the page as the current location, then posts the check to the application's handler,
     * which defers it past the caller's current work.
     */
    public void checkToShowDialog(final String targetFragment, final String key){

        this.currentTarget = targetFragment;
        this.currentKey = key;
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // BreakPayDialog is offered for the fragment only when no global dialog, no
                // bookshelf dialog and no visible pop dialog of this class is on screen, and
                // BreakPayDialog itself agrees.
                if (!GlobalFieldRely.isShowingGlobalDialog
                        && !GlobalFieldRely.isShowingDialogOnBookshelf()) {
                    if (currentDialog == null || !currentDialog.isShowing()) {
                        if (BreakPayDialog.canShowDialog(targetFragment)) {
                            BreakPayDialog.showDialog(targetFragment);
                        }
                    }
                }
            }
        });

    }

    /**
     * Records the page and looks up the first live float entry for it, reporting an exposure when
     * isPageStop is true. Returns true only when a new image load was started. Returns false when
     * nothing matches, removing any existing float, or when the same bean is already displayed.
     */
    public boolean checkToShowFloat(final BaseFragment fragment,String target,String key,boolean isPageStop){
        this.currentTarget = target;
        this.currentKey = key;
        return showFloatDialog(fragment,target,findFloatDialog(buildLocation(target,key),isPageStop));
    }

    private String getCurrentLocation(){
        return buildLocation(currentTarget,currentKey);
    }

    /**
     * Example: target "shelf" with key "12" gives "target=shelf&key=12". An empty or null key
     * gives "target=shelf", and a null target appears literally as "target=null". Matching uses
     * contains, so the fragment "target=shelf" matches both strings.
     */
    private String buildLocation(String target,String key){
        StringBuilder bd = new StringBuilder();
        bd.append("target=").append(target).append(TextUtils.isEmpty(key) ? "" : "&key="+key);
        return bd.toString();
    }

    /**
     * Downloads the picture to the cache directory under the decimal hashCode of its URL, which
     * may be negative (for example ".../-12345"). showPopDialog and showFloatDialog read the same
     * path. The load is posted to the application handler. When a bitmap arrives, message 920013
     * is sent through APP; errors are ignored.
     */
    private void preloadPopImage(final String picUrl){
        final String picPath = PluginRely.getCacheDir() + picUrl.hashCode();

        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                VolleyLoader.getInstance().get(picUrl, picPath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer imageContainer, boolean b) {
                        if(imageContainer.getBitmap() != null){

                            APP.sendEmptyMessage(920013);

                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley errorVolley) {

                    }
                }, Bitmap.Config.ARGB_8888);
            }
        });
    }

    /**
     * Same caching path as preloadPopImage, but the load runs through runOnUiThread, and message
     * 920010 is sent when a bitmap arrives.
     */
    private void preloadFloatImage(final String picUrl){
        final String picPath = PluginRely.getCacheDir() + picUrl.hashCode();

        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VolleyLoader.getInstance().get(picUrl, picPath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer imageContainer, boolean b) {
                        if(imageContainer.getBitmap() != null){

                            APP.sendEmptyMessage(920010);

                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley errorVolley) {

                    }
                }, Bitmap.Config.ARGB_8888);
            }
        });
    }

    /**
     * Dismisses only a visible dialog. If its dismiss listener is still attached, it records the
     * entry and clears currentDialog.
     */
    private void dismissPopDialog(){
        if(currentDialog != null && currentDialog.isShowing()){
            currentDialog.dismiss();
        }
    }

    /**
     * Returns true only when a pop dialog is visible and still belongs to location: some pop entry
     * matches the location and the dialog's root tag equals it. In every other visible case the
     * dialog is dismissed with its listener detached, so the entry is not recorded as seen. With
     * nothing visible or an empty location it returns false and does nothing.
     */
    private boolean dismissIfMismatched(String location){
        if(!TextUtils.isEmpty(location) && currentDialog != null && currentDialog.isShowing()){
            GlobalDialogBean dialogBean = findPopDialog(location);
            if(dialogBean == null){
                //取消弹窗之前把 ondismiss 设为空，防止触发 ondismiss 之后的逻辑错误
                currentDialog.setOnDismissListener(null);
                dismissPopDialog();
                return false;
            }
            // The root tag was set to the location when the dialog was built, so a different tag
            // means the dialog belongs to another page.
            if(currentDialog.getContentView() != null
                    && !location.equals(currentDialog.getRootView().getTag())){
                //取消弹窗之前把 ondismiss 设为空，防止触发 ondismiss 之后的逻辑错误
                currentDialog.setOnDismissListener(null);
                dismissPopDialog();
                return false;
            }
            return true;
        }
        return false;
    }

    //寻找当前页面和时间符合的Bean，找到第一个就结束
    private GlobalDialogBean findPopDialog(String location){
        // An empty list returns null before the stored record is read.
        if(TextUtils.isEmpty(location) || (popDialogList == null || popDialogList.size() == 0)){
            return null;
        }


        // Decodes the stored "<id>_<date>" record. With no record, saveId stays -1 and date stays
        // null, so every entry counts as not yet seen.
        int saveId = -1;
        String date = null;

        String saveIdDate = SPHelperTemp.getInstance().getString(SP_SHOW_DATE, "");
        if(!TextUtils.isEmpty(saveIdDate)){
            String[] ids = saveIdDate.split("_");
            saveId = Integer.parseInt(ids[0]);
            date = ids[1];
        }

        long serverCurTime = Util.getServerTimeOrPhoneTime();

        // Bean start/end times are in seconds, so the millisecond clock is divided by 1000. Both
        // bounds are inclusive.
        long time = serverCurTime / 1000;
        for (GlobalDialogBean dialogBean : popDialogList){
            if(time < dialogBean.startTime || time > dialogBean.endTime){
                continue;
            }
            if(!isNetTypeMatched(dialogBean)){
                continue;
            }
            // A bean whose pageLocation is null throws inside this try, is logged and skipped, so
            // the search goes on to the next entry.
            try{
                // showType 1 may reappear once a day: it is skipped only when it is the stored id
                // and the stored date is today. Any other type is skipped for as long as its id is
                // stored. Example: with record "7_D", type-1 entry 7 is skipped on day D and
                // eligible the next day. A non-type-1 entry 7 stays skipped until another id
                // overwrites the record.
                if(dialogBean.showType == 1){
                    String curDate = DATE.getDateYMD(time * 1000);
                    if(dialogBean.id != saveId || !curDate.equals(date)){
                        List<String> locationList = Arrays.asList(dialogBean.pageLocation.split(","));
                        for (int i = 0;i < locationList.size();i++){
                            // Substring test: fragment "target=shelf" also matches
                            // "target=shelf&key=3". An empty fragment, produced by a leading or
                            // doubled comma, matches every location.
                            if(location.contains(locationList.get(i))){
                                return dialogBean;
                            }
                        }
                    }
                }
                else if(dialogBean.id != saveId){
                    List<String> locationList = Arrays.asList(dialogBean.pageLocation.split(","));
                    for (int i = 0;i < locationList.size();i++){
                        if(location.contains(locationList.get(i))){
                            return dialogBean;
                        }
                    }
                }
            }catch (Throwable e){
                LOG.e(e);
            }

        }
        return null;
    }

    //寻找当前页面和时间符合的Bean，找到第一个就结束
    private GlobalDialogBean findFloatDialog(String location,boolean isPageStop){
        // An empty but non-null list just falls through the loop and returns null.
        if(TextUtils.isEmpty(location) || floatDialogList == null){
            return null;
        }

        // Only the single id saved by the float close button is excluded. Floats have no per-day
        // rule.
        int deletedFloatId = SPHelperTemp.getInstance().getInt(SP_DELETED_FLOAT_ID,-1);

        long serverCurTime = Util.getServerTimeOrPhoneTime();

        long time = serverCurTime / 1000;
        for (GlobalDialogBean dialogBean : floatDialogList){
            // No try wraps this loop, so a bean with a null pageLocation throws out to
            // checkToShowFloat.
            if(time < dialogBean.startTime || time > dialogBean.endTime || dialogBean.id == deletedFloatId){
                continue;
            }
            List<String> locationList = Arrays.asList(dialogBean.pageLocation.split(","));
            for (int i = 0;i < locationList.size();i++){
                if(location.contains(locationList.get(i))){
                    // The exposure is reported only when isPageStop is true, once per lookup, with
                    // the matched fragment as page_key.
                    if(isPageStop){
                        ArrayMap<String,String> args = new ArrayMap<>();
                        args.put("page_type","float_window");
                        args.put("page_key",locationList.get(i));
                        args.put("cli_res_type","expose");//曝光上报
                        args.put("cli_res_id",dialogBean.actId);
                        args.put("block_type","float_window");
                        args.put("block_name","浮窗");
                        args.put("block_id",String.valueOf(dialogBean.id));
                        BEvent.showEvent(args, true, null);
                    }
                    return dialogBean;
                }
            }
        }
        return null;
    }

    /**
     * The location is read inside the runnable, so it is the page current when the runnable runs,
     * not when it was posted.
     */
    private void showPopDialog(final Activity context,final GlobalDialogBean bean){
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String pageLocation = getCurrentLocation();
                // While bookshelf sync runs, or the bean is null, or the activity is finishing, a
                // stale dialog is cleared and nothing new is built.
                if(BookshelfSyncManager.getInstance().isSyncing() || bean == null || context.isFinishing()){
                    dismissIfMismatched(pageLocation);
                    return;
                }
                // A visible dialog that still matches is left alone instead of being rebuilt.
                if(dismissIfMismatched(pageLocation)){
                    return;
                }
                // Clicking the picture (only when it has a jumpUrl) or the close button stores
                // "<id>_<today>" before dismissing, then reports a click. The dismiss listener
                // stores the same record and clears currentDialog, so every ordinary way of
                // closing marks the entry as seen. The day is DATE.getDateYMD on milliseconds, the
                // same call findPopDialog compares against.
                currentDialog = createPopDialog(context, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (v.getId() == R.id.iv_dialog) {

                            if(bean != null && !TextUtils.isEmpty(bean.jumpUrl)){
                                SPHelperTemp.getInstance().setString(SP_SHOW_DATE,
                                        bean.id + "_" + DATE.getDateYMD(Util.getServerTimeOrPhoneTime()));
                                dismissPopDialog();
                                UrlRouter.openUrl(APP.getCurrActivity(),bean.jumpUrl,null);

                                ArrayMap<String,String> args = new ArrayMap<>();
                                args.put("page_type","freq");
                                args.put("page_key",currentKey);
                                args.put("cli_res_type", "window");//点击上报
                                args.put("w_id",String.valueOf(bean.id));
                                args.put("activity_id",bean.actId);
                                BEvent.clickEvent(args, true, null);
                            }

                        }
                        else if (v.getId() == R.id.iv_close) {
                            SPHelperTemp.getInstance().setString(SP_SHOW_DATE,
                                    bean.id + "_" + DATE.getDateYMD(Util.getServerTimeOrPhoneTime()));
                            dismissPopDialog();

                            ArrayMap<String,String> args = new ArrayMap<>();
                            args.put("page_type","freq");
                            args.put("page_key",currentKey);
                            args.put("cli_res_type", "fn_close");//关闭上报
                            args.put("w_id",String.valueOf(bean.id));
                            args.put("activity_id",bean.actId);
                            BEvent.clickEvent(args, true, null);
                        }

                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SPHelperTemp.getInstance().setString(SP_SHOW_DATE,
                                bean.id + "_" + DATE.getDateYMD(Util.getServerTimeOrPhoneTime()));
                        currentDialog = null;
                    }
                });

                // This tag is what dismissIfMismatched later compares against the current
                // location.
                currentDialog.getRootView().setTag(pageLocation);

                // The picture must already be cached at the hashed path. If it is not, the dialog
                // stays unshown and preloadPopImage is started to fetch it.
                String picPath = PluginRely.getCacheDir() + bean.picUrl.hashCode();
                if (FILE.isExist(picPath)) {
                    Bitmap bitmap;
                    bitmap = BitmapFactory.decodeFile(picPath);
                    // The dialog is shown only when the file decodes, the dialog is not already
                    // showing, the bean has page locations, and the current location (read again
                    // here) still matches some pop entry, not necessarily this bean. Each display
                    // reports a show event.
                    if (bitmap != null && !currentDialog.isShowing()
                            && !TextUtils.isEmpty(bean.pageLocation)
                            && findPopDialog(getCurrentLocation()) != null
                            && currentDialog.findViewById(R.id.iv_dialog) != null) {
                        ((ImageView) currentDialog.findViewById(R.id.iv_dialog)).setImageBitmap(bitmap);
                        LOG.I("fetchDialogData", "getCurrentLocation() "
                                + getCurrentLocation() + " tag: "
                                + currentDialog.getRootView().getTag());
                        currentDialog.show();

                        ArrayMap<String,String> args = new ArrayMap<>();
                        args.put("page_type","freq");
                        args.put("page_key",currentKey);
                        args.put("cli_res_type", "show");//显示上报
                        args.put("w_id",String.valueOf(bean.id));
                        args.put("activity_id",bean.actId);
                        BEvent.showEvent(args, true, null);
                    }
                }else{
                    preloadPopImage(bean.picUrl);
                }


            }
        });
    }

    /**
     * 如果返回ture会显示float带动画效果
     * @param fragment
     * @param target
     * @param bean
     */
    private boolean showFloatDialog(final BaseFragment fragment,final String target, final GlobalDialogBean bean) {
        // A null bean means the page has no float, so an attached float view is removed and
        // cleared. A bean already tagged on the float view is not reloaded.
        if(bean == null){
            if (fragment.mFloatView != null && fragment.mFloatView.getParent() != null) {
                ((ViewGroup) fragment.mFloatView.getParent()).removeView(fragment.mFloatView);
                fragment.mFloatView = null;
            }


            return false;

        }else{
            if(fragment.mFloatView != null && fragment.mFloatView.getTag() == bean){
                return false;
            }
        }

        // The bitmap arrives asynchronously, and true is returned before it does. Nothing is bound
        // if the activity, the fragment's view or the fragment itself has gone by then.
        VolleyLoader.getInstance().get(bean.picUrl, PluginRely.getCacheDir() + bean.picUrl.hashCode(),
                new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer imageContainer, boolean b) {
                        try {
                            if(imageContainer.getBitmap() != null && fragment.getActivity() != null
                                    && !fragment.isFinishing()
                                    && fragment.getView() != null){

                                // The float view is created only once per fragment: inflated,
                                // added to the fragment's root view and faded in over 300 ms.
                                // Later beans reuse it and only swap the image, tags and
                                // listeners.
                                if(fragment.mFloatView == null){
                                    fragment.mFloatView = (FloatViewGroup) LayoutInflater.from(fragment.getActivity()).inflate(R.layout.float_group_layout,null,false);
                                    fragment.mFloatView.setOutsideOffset(fragment.mFloatOffset);
                                    ((ViewGroup)fragment.getView()).addView(fragment.mFloatView);

                                    fragment.mFloatView.setFragment(fragment);

                                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
                                    alphaAnimation.setDuration(300);
                                    fragment.mFloatView.startAnimation(alphaAnimation);
                                }
                                // The offset is applied again on every load, so a changed
                                // mFloatOffset also reaches a reused view.
                                fragment.mFloatView.setOutsideOffset(fragment.mFloatOffset);
                                ImageView adView = (ImageView) fragment.mFloatView.findViewById(R.id.float_pic);
                                ImageView closeBtn = (ImageView) fragment.mFloatView.findViewById(R.id.float_delete);
                                // The bean is stored as a view tag, so click handlers use the bean
                                // bound at this load. The location tag records the page current
                                // now and later selects the page_key for reports.
                                closeBtn.setTag(bean);
                                adView.setTag(bean);

                                adView.setImageBitmap(imageContainer.getBitmap());
                                closeBtn.setTag(R.id.global_dialog_location_tag,buildLocation(currentTarget,currentKey));
                                closeBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Close stores this id so findFloatDialog skips it from
                                        // then on. It then fades the view out over 300 ms and
                                        // detaches it after the animation ends.
                                        GlobalDialogBean globalDialogBean = (GlobalDialogBean)v.getTag();
                                        if(globalDialogBean != null){
                                            //保存已删除的floatid
                                            SPHelperTemp.getInstance().setInt(SP_DELETED_FLOAT_ID ,globalDialogBean.id);
                                        }

                                        if(fragment.mFloatView != null && fragment.mFloatView.getParent() != null){
                                            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f,0.0f);
                                            alphaAnimation.setDuration(300);
                                            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    if(fragment.mFloatView != null){
                                                        // Removal is posted rather than done inside
                                                        // onAnimationEnd, so the view is not detached while
                                                        // its animation callback is still running.
                                                        fragment.mFloatView.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if(fragment.mFloatView.getParent() != null){
                                                                    ((ViewGroup)fragment.mFloatView.getParent()).removeView(fragment.mFloatView);
                                                                }
                                                                fragment.mFloatView = null;

                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }
                                            });
                                            fragment.mFloatView.startAnimation(alphaAnimation);
                                        }

                                        //上报
                                        String location = (String)v.getTag(R.id.global_dialog_location_tag);
                                        // One close event is sent for each pageLocation fragment
                                        // found in the stored location, so overlapping fragments
                                        // produce several events.
                                        if (!TextUtils.isEmpty(location)) {
                                                List<String> locationList = Arrays.asList(bean.pageLocation.split(","));
                                                for (int i = 0;i < locationList.size();i++){
                                                    if(location.contains(locationList.get(i))){

                                                        ArrayMap<String,String> args = new ArrayMap<>();
                                                        args.put("page_type","float_window");
                                                        args.put("page_key",locationList.get(i));
                                                        args.put("cli_res_type","close");//关闭上报
                                                        args.put("cli_res_id",globalDialogBean.actId);
                                                        args.put("block_type","float_window");
                                                        args.put("block_name","浮窗");
                                                        args.put("block_id",String.valueOf(globalDialogBean.id));
                                                        BEvent.clickEvent(args, true, null);
                                                    }
                                                }
                                        }
                                    }
                                });

                                // Same location tag as the close button, read by the click report
                                // below.
                                adView.setTag(R.id.global_dialog_location_tag,buildLocation(currentTarget,currentKey));
                                //上报
                                if(bean != null && !TextUtils.isEmpty(bean.reportUrl)){
                                    HttpChannel channel = new HttpChannel();
                                    channel.getIdentity(bean.reportUrl);
                                }
                                adView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        GlobalDialogBean globalDialogBean = (GlobalDialogBean)v.getTag();
                                        if(globalDialogBean != null){

                                            // Clicking the picture neither closes the float nor
                                            // stores its id, so the entry stays available on later
                                            // pages.
                                            UrlRouter.openUrl(fragment.getActivity(),globalDialogBean.jumpUrl,null);

                                        }
                                        //上报
                                        String location = (String)v.getTag(R.id.global_dialog_location_tag);
                                        if (!TextUtils.isEmpty(location)) {
                                            List<String> locationList = Arrays.asList(bean.pageLocation.split(","));
                                            for (int i = 0;i < locationList.size();i++){
                                                if(location.contains(locationList.get(i))){

                                                    ArrayMap<String,String> args = new ArrayMap<>();
                                                    args.put("page_type","float_window");
                                                    args.put("page_key",locationList.get(i));
                                                    args.put("cli_res_type","float_window");//点击上报
                                                    args.put("cli_res_id",globalDialogBean.actId);
                                                    args.put("block_type","float_window");
                                                    args.put("block_name","浮窗");
                                                    args.put("block_id",String.valueOf(globalDialogBean.id));
                                                    BEvent.clickEvent(args, true, null);
                                                }
                                            }
                                        }


                                    }
                                });

                                // Tagging the view with the bean feeds the early return at the top
                                // of showFloatDialog. The tag is set only after a successful bind.
                                fragment.mFloatView.setTag(bean);
                            }
                        }catch (Throwable e){
                            // Binding errors are logged and swallowed, leaving the float view as
                            // it was.
                            LOG.e(e);
                        }
                    }



                    @Override
                    public void onErrorResponse(ErrorVolley errorVolley) {

                    }
                });

        return true;
    }




    /**
     * Both the picture and the close button share one listener, which tells them apart by view id.
     * The returned dialog is centred, has a transparent background and is not yet shown.
     */
    private ZYDialog createPopDialog(final Context context, final View.OnClickListener popClickListener,
                                     final DialogInterface.OnDismissListener dismissListener) {
        View mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_global, null);

        ImageView mAdView = mRootView.findViewById(R.id.iv_dialog);
        ImageView mCloseBtn = mRootView.findViewById(R.id.iv_close);
        mCloseBtn.setOnClickListener(popClickListener);
        mAdView.setOnClickListener(popClickListener);

        ZYDialog.setTagOnZYClick(mAdView);
        ZYDialog.setTagOnZYClick(mCloseBtn);

        return ZYDialog.newDialog(context).setBackgroundResource(R.color.transparent)
                .setGravity(Gravity.CENTER).setRootView(mRootView).setOnDismissListener(dismissListener)
                .create();
    }

    /**
     * internetType 2 matches only when DeviceInfor.getNetType returns 3. Type 3 matches when it
     * returns neither 3 nor -1. Any other value matches on every network.
     */
    private boolean isNetTypeMatched(GlobalDialogBean dialogBean){
        boolean match = true;
        switch (dialogBean.internetType){
            case 2:
                match = DeviceInfor.getNetType(APP.getAppContext()) == 3;
                break;
            case 3:
                if(DeviceInfor.getNetType(APP.getAppContext()) != -1){
                    match = DeviceInfor.getNetType(APP.getAppContext()) != 3;
                }else {
                    match = false;
                }
                break;
            default: //全包含
        }
        return match;
    }


}
