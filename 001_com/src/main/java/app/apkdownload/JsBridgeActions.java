/*
 * Turns JSON commands sent from a web page into native actions and reports results back to the
 * page by building "javascript:" URLs for the WebView. handleJsonAction is the entry point: it
 * reads the "Enable" key, picks a branch, and then opens screens, launches plugins, changes
 * account state or posts work to the application handler. The callJs helpers and callClientUnClock
 * send data the other way into page functions. For downloads, sendDownloadBroadcast and
 * sendFileDownloadBroadcast turn status codes into broadcast actions, and dispatchDownloadCallback
 * sends such a bundle to one of the two shared download handlers by its "DownloadType" value.
 */
package app.apkdownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.WebView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookListCommentNavigator;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Entrance.CloudNoteNavigator;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchManager;
import com.torbedor.iReader.bookshelf.ui.BookshelfUrlDispatcher;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelMore;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListCreater;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.online.ui.booklist.BookListOperationListener;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.iReader.uploadicon.UploadIconHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 网页交互
 */
public class JsBridgeActions
{

    //默认延时
    public static final long defaultDelay = 500;
    //静态的对象放在里面
    public static final DownloadCommandHandler defaultDownloadHandler = new DownloadCommandHandler();
    /**
     * Static single instances created when the class loads, so every caller in the process reaches
     * the same handler objects and any state they keep.
     */
    public static final FeeOrderHandler secondaryActionHandler = new FeeOrderHandler();
    public static final ApkDownloadBridge downloadHandler = new ApkDownloadBridge();
    public static final WebAccountBridge pluginActionHandler = new WebAccountBridge();

    protected static long lastActionTime;


    /**
     * Builds the report address from the URL_APKREPORT_DOWNLOAD_INFO base plus a macAddress query
     * parameter holding the device MAC, giving a result like base?macAddress=<mac>.
     */
    public static final String getApkReportUrl(String url)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(URL.URL_APKREPORT_DOWNLOAD_INFO);
        stringBuilder.append("?macAddress=");
        stringBuilder.append(DeviceInfor.getLocalMacAddress());
        return stringBuilder.toString();
    }

    /**
     * 回调JS【必须是在主线程中调用】
     */
    public static final void callJs(WebView webView, String jsCallBack, final String params)
    {
        // A null or blank callback name means the page asked for no reply, so no script is loaded
        // at all.
        if (!StringUtil.isBlank(jsCallBack))
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("javascript:");
            stringBuilder.append(jsCallBack);
            stringBuilder.append("(");
            // JSONObject.quote wraps the value in double quotes and escapes quotes, backslashes
            // and control characters, so the page gets one string literal: params a"b with
            // callback cb becomes javascript:cb("a\"b").
            stringBuilder.append(JSONObject.quote(params));
            stringBuilder.append(")");
            String script = stringBuilder.toString();
            webView.loadUrl(script);
        }
    }


    /**
     * 回调JS【必须是在主线程中调用】
     */
    public static final void callJsWithTwoArgs(WebView webView, String jsCallBack, final String firstArg, final String secondArg)
    {
        // Same pattern as callJs but with two quoted string arguments separated by a comma, for
        // example cb("x","y"); the built script is also logged before it is loaded.
        if (!StringUtil.isBlank(jsCallBack))
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("javascript:");
            stringBuilder.append(jsCallBack);
            stringBuilder.append("(");
            stringBuilder.append(JSONObject.quote(firstArg));
            stringBuilder.append(",");
            stringBuilder.append(JSONObject.quote(secondArg));
            stringBuilder.append(")");
            String script = stringBuilder.toString();
            // The log shows the exact script handed to the WebView, which is the quickest way to
            // see what the page received.
            LOG.I("LOG", "onJSCallBackServer:" + script);
            webView.loadUrl(script);
        }
    }


    /**
     * 回调JS【必须是在主线程中调用】
     */
    public static final void callJsWithIntArg(WebView webView, String jsCallBack, int state, String packageName)
    {
        // Differs from the other helpers because the state is appended unquoted, so the page gets
        // a number followed by a quoted package name, for example cb(2,"pkg").
        if (!StringUtil.isBlank(jsCallBack))
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("javascript:");
            stringBuilder.append(jsCallBack);
            stringBuilder.append("(");
            stringBuilder.append(state);
            stringBuilder.append(",");
            stringBuilder.append(JSONObject.quote(packageName));
            stringBuilder.append(")");
            String script = stringBuilder.toString();
            webView.loadUrl(script);
        }
    }

    /**
     * 在主线程中打开指定页面并等待返回结果
     */
    public static final void startActivityForUrl(final Activity act, final String url, final Class cls, final int code)
    {
        // A null activity makes this a no-op; otherwise the start is posted with runOnUiThread, so
        // callers on bridge or worker threads may call it.
        if (act != null)
        {
            act.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent_roach = new Intent();
                    intent_roach.setClass(act, cls);
                    // The page URL passes through URL.appendURLParam before it goes into the "url"
                    // extra, and the request code is used unchanged so the caller's
                    // onActivityResult can match it.
                    intent_roach.putExtra("url", URL.appendURLParam(url));
                    act.startActivityForResult(intent_roach, code);
                }

            });
        }
    }

    /**
     * Expects the calling activity, the page's WebView and the decoded command; a null command
     * does nothing, and the "Enable" value chooses the branch without regard to case.
     */
    public static final void handleJsonAction(final Activity activity, final AbsDownloadWebView webView, JSONObject json)
    {

        if (json != null)
        {
            // A missing "Enable" key gives "", which matches no branch, so the call quietly does
            // nothing.
            String method = json.optString("Enable", "");
            if (method.equalsIgnoreCase("exp"))
            {

            } else if (method.equalsIgnoreCase("app"))
            {
                try
                {
                    // The app is launched when the package is installed; only when it is not
                    // installed and "install" equals "1" is the "Url" value opened in the browser.
                    // Any exception in this branch is swallowed.
                    String packageName = json.optString("packageName", "");
                    String install = json.optString("install", "");
                    if (!TextUtils.isEmpty(packageName))
                    {
                        if (ApkInstallUtil.isAppInstalled(APP.getAppContext(), packageName))
                        {
                            ApkInstallUtil.launchApp(APP.getAppContext(), packageName);
                        } else if (install
                                .equalsIgnoreCase("1"))
                        {
                            // An empty download address gives no browser launch, so a page that
                            // leaves out "Url" gets no visible response.
                            String url = json.optString("Url", "");
                            if (!TextUtils.isEmpty(url))
                            {
                                APP.openURLByBrowser(url);
                            }
                        }
                    }
                } catch (Exception e)
                {

                }
            } else if (method.equalsIgnoreCase("soft"))
            {
                WebNavigator.openWebPage(activity, URL.URL_MARKET, true);
            } else if (method.equalsIgnoreCase("plugin"))
            {
                Plugin.startPlugin(activity, null);
            } else if (method.equalsIgnoreCase("lbs"))
            {
            } else if (method.equalsIgnoreCase("barcode"))
            {
                BookshelfUrlDispatcher.openCaptureActivity(activity);
            } else if (method.equalsIgnoreCase("download"))
            {
                Plugin.startDownload(activity, null);
            } else if (method.equalsIgnoreCase("cloudshelf"))
            {
                CloudNoteNavigator.openCloudNotes(activity);

            } else if (method.equalsIgnoreCase("cloudnote"))
            {
                CloudNoteNavigator.openCloudNoteList(activity);
            } else if (method.equalsIgnoreCase("upfile"))
            {
                //上传头像
                UploadIconHelper.handleUploadRequest(activity, webView, json);
            } else if (method.equalsIgnoreCase("booklist"))
            {//书单业务入口
                // Book list commands carry a sub-command in "Action"; every sub-branch runs inside
                // one try, so a bad or missing field ends the whole command without notice.
                String action;
                try
                {
                    action = json.optString("Action", "");
                    if (!TextUtils.isEmpty(action))
                    {
                        //书单首页
                        if ("BookListChannel".equals(action))
                        {
                            // Each screen change below is followed by overridePendingTransition,
                            // so the new screen slides in from the left; without that call the
                            // system default animation is used.
                            Intent intent = new Intent(activity,
                                    ActivityBookListChannel.class);
                            activity.startActivity(intent);
                            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);

                            //书单搜索
                        } else if ("BookListSearch".equals(action))
                        {
                            Intent intent = new Intent(activity,
                                    ActivityBookListChannel.class);
                            // The book list channel screen is reused for search: entry_type 2 is
                            // what tells it to open in search mode rather than as the home
                            // channel.
                            intent.putExtra("entry_type", 2);
                            activity.startActivity(intent);
                            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                        }
                        //书单搜索结果
                        else if ("BookListSearchFruit".equals(action))
                        {
                            // Sub-commands that need parameters read them from the nested "Data"
                            // object; when "Data" is absent nothing happens and no toast is shown.
                            JSONObject data = json.optJSONObject("Data");
                            if (data != null)
                            {
                                String booklist_tag_str = data.optString("bookListTag");
                                // optString gives "" for a missing tag, so a missing or empty
                                // bookListTag shows the network error toast instead of opening an
                                // empty result screen.
                                if (TextUtils.isEmpty(booklist_tag_str))
                                {
                                    //标签为空
                                    APP.showToast(APP.getResources().getString(R.string.tip_online_internet_error));
                                } else
                                {
                                    Intent intent = new Intent(activity,
                                            ActivityBookListChannelMore.class);
                                    intent.putExtra("booklist_tag_str", booklist_tag_str);
                                    // booklist_type 2 together with the tag string selects the tag
                                    // search results view of the "more" screen.
                                    intent.putExtra("booklist_type", 2);
                                    activity.startActivity(intent);
                                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);

                                }
                            }
                            //跳转我的书单
                        } else if ("MyBookList".equals(action))
                        {
                            Intent intent = new Intent(activity, ActivityMyBookList.class);
                            // Opened for a result with a fixed request code, so the host
                            // activity's onActivityResult is what sees changes made in the user's
                            // own book lists.
                            activity.startActivityForResult(intent, 36864);
                            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                            //创建书单
                        } else if ("CreateBookList".equals(action))
                        {
                            Intent intent = new Intent(activity, ActivityBookListCreater.class);
                            // CreateType 0 opens the creator in plain create mode, with no book
                            // passed along.
                            intent.putExtra("CreateType", 0);
                            activity.startActivity(intent);
                            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                            //点击书单进入书单目录
                        } else if ("BookListDetail".equals(action))
                        {
                            JSONObject data = json.optJSONObject("Data");
                            if (data != null)
                            {
                                String booklist_id = data.optString("bookListId");
                                // optString gives "" when bookListId is missing, which this check
                                // catches; any non-empty id goes straight to the online book list
                                // screen.
                                if ("".equals(booklist_id))
                                {
                                    APP.showToast(APP.getResources().getString(R.string.tip_online_internet_error));
                                } else
                                {
                                    BookListNavigator.openOnlineBookList(activity, booklist_id);
                                }

                            }
                            //添加到书单
                        } else if ("Add2BookList".equals(action))
                        {
                            JSONObject data = json.optJSONObject("Data");
                            if (data != null)
                            {
                                // getInt throws JSONException when "bid" is missing or not a
                                // number; the outer catch then ends the command with no toast and
                                // no callback.
                                int bookID = data.getInt("bid");
                                final String callback = data.optString("CallBack", "");
                                // A book id of zero or below is refused with a toast about local
                                // books; only positive ids reach the dialog.
                                if (bookID <= 0)
                                {
                                    APP.showToast(R.string.book_list__general__local_book_can_not_add_to_book_list);
                                } else
                                {
                                    String[] bookIds = {String.valueOf(bookID)};
                                    ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                                    // The analytics event is sent before the dialog opens, so it
                                    // counts clicks whether or not the user finishes adding the
                                    // book.
                                    arrayMap.put("page", "3");//添加书单的时候传递的参数
                                    BEvent.event("bklistPlus_click", arrayMap);

                                    // The id is wrapped in a one-element array because the dialog
                                    // takes several books; the listener decides what the page
                                    // hears once the add finishes.
                                    APP.showAdd2BookListDialog(bookIds, new BookListOperationListener()
                                    {
                                        @Override
                                        public void onSuccess(int booklistId)
                                        {
                                            //有JS回调时把书单ID传回网页
                                            if (!TextUtils.isEmpty(callback))
                                            {
                                                // Only the success path answers the page; onError is
                                                // empty, so on failure the page gets no callback.
                                                JSONObject object = new JSONObject();
                                                try
                                                {
                                                    object.put("id", booklistId);
                                                } catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                                // The JSON object is appended without quoting, so
                                                // the page receives a real object: booklistId 12
                                                // with callback cb gives javascript:cb({"id":12}).
                                                String javaScript = "javascript:" + callback + "(" + object + ")";
                                                webView.loadUrl(javaScript);
                                            }
                                        }

                                        @Override
                                        public void onError()
                                        {

                                        }
                                    });
                                }

                            }
                            //进入书单评论页
                        } else if ("BookListCommentDetail".equals(action))
                        {
                            JSONObject data = json.optJSONObject("Data");
                            if (data != null)
                            {
                                String booklist_id = data.optString("bookListId");//将要展示的书单ID
                                String firstPage_comment_id = data.optString("commentId");
                                String booklist_name = data.optString("bookListName");
                                String isShowTitle = data.optString("isShowTitle", "true");//是否显示书单标题，默认显示
                                String canAdd = data.optString("canAdd", "true");//是否显示添加到书单的功能,默认显示

                                // Turns the page's true/false flag into the "yes"/"no" form passed
                                // to the navigator; "TRUE" becomes "yes", while "false" or any
                                // other text becomes "no".
                                if ("true".equalsIgnoreCase(canAdd))
                                {
                                    canAdd = "yes";
                                } else
                                {
                                    canAdd = "no";
                                }
                                // isShowTitle is passed on as the raw string, defaulting to
                                // "true", while canAdd has already been turned into "yes"/"no"; a
                                // missing bookListId or commentId is passed as "".
                                BookListCommentNavigator.openCommentDetail(activity, booklist_id, firstPage_comment_id, booklist_name, isShowTitle, canAdd);
                            }
                        }
                    }
                } catch (Exception e)
                {

                }
            } else if (method.equalsIgnoreCase("apkUpdate"))
            {
                // An update check starts only when "ShowUpdateWindow" is false or absent; a page
                // that sends true gets nothing here.
                if (!json.optBoolean("ShowUpdateWindow", false))
                {
                    SoftUpdateManager.checkUpdate();
                }
            } else if (method.equalsIgnoreCase("MessageCenter"))
            {
                //打开消息中心
                if (activity instanceof ActivityBase)
                {
                    ((ActivityBase) activity).getCoverFragmentManager().startFragment(
                            new MessageFragment());
                }

            } else if (method.equalsIgnoreCase("Experience"))
            {

            } else if (method.equalsIgnoreCase("telephone"))
            {
                try
                {
                    // getJSONObject throws when "telephoneData" is missing, and the catch below
                    // shows the no-phone toast instead of the dialog.
                    JSONObject telJson = json.getJSONObject("telephoneData");
                    final String phone = telJson.optString("phone");
                    IDefaultFooterListener footerListener = new IDefaultFooterListener()
                    {
                        @Override
                        public void onEvent(int what, Object object)
                        {
                            // Only event code 11 from the dialog footer starts dialing; every
                            // other button event just lets the dialog close.
                            if (what == 11)
                            {
                                //跳转拨号
                                Intent intent = new Intent();
                                // The DIAL action with a tel: URI only fills in the number in the
                                // dialer and places no call, so no call permission is needed.
                                intent.setAction("android.intent.action.DIAL");
                                intent.setData(Uri.parse("tel:" + phone));
                                // resolveActivity returns null when no app handles DIAL, for
                                // example on a device without telephony; starting it anyway would
                                // throw ActivityNotFoundException, so a toast is shown instead.
                                if (intent.resolveActivity(activity.getPackageManager()) != null)
                                {
                                    activity.startActivity(intent);
                                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                                } else
                                {
                                    APP.showToast(R.string.telphone_null);
                                }

                            }
                        }
                    };
                    // The title, message and button labels come from string and array resources;
                    // the footer listener above does the work when a button is pressed.
                    APP.showDialog(APP.getString(R.string.movie_telphone),
                            APP.getString(R.string.do_telephone), R.array.tel_alert_btn, footerListener, null);
                } catch (Exception e)
                {
                    // Reached when telephoneData is missing or any step above throws, so the user
                    // sees the same message as when no dialer exists.
                    APP.showToast(R.string.telphone_null);
                }
            } else if (method.equalsIgnoreCase("timeout"))
            {
                try
                {
                    // Only a CustomWebView can reach its host fragment; for any other WebView the
                    // timeout command is ignored.
                    if (webView instanceof CustomWebView)
                    {
                        // The fragment is read at the time of the call and can be null, so the
                        // flag is set only when one is attached.
                        JavascriptAction.ActionCallback web = ((CustomWebView) webView).getFragment();
                        if (web != null)
                        {
                            web.setTimedOut(true);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            //用户相关业务
            else if (method.equalsIgnoreCase("User"))
            {
                // optString without a default gives "" for a missing key, so isEmpty covers both a
                // missing and an empty action.
                String action = json.optString("Action");
                if (!StringUtil.isEmpty(action))
                {
                    if (action.equalsIgnoreCase("logout"))
                    {
                        // Logging out comes first; the activity is finished afterwards, so the
                        // page that asked for logout is closed as well.
                        Account.getInstance().logout();
                        // The null check guards finish only; the logout above runs even when no
                        // activity is passed.
                        if (activity != null)
                        {
                            activity.finish();
                        }
                    } else if (action.equalsIgnoreCase("StatusChanges"))
                    {
                        SlideManager.getInstance().checkAccountStatus();
                    }
                }

                //搜索业务
            } else if (method.equalsIgnoreCase("search"))
            {
                try
                {
                    String action = json.optString("Action");
                    if (!StringUtil.isEmpty(action))
                    {
                        if (action.equalsIgnoreCase("result"))
                        {
                            // "Data" is passed on as raw text inside the bundle, and the
                            // "searchResult" action tells the search plugin to open the results
                            // view; 4 is passed unchanged as the plugin's request value.
                            String data = json.optString("Data");
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "searchResult");
                            bundle.putString("data", data);
                            PluginFactory
                                    .launchSearchPlugin(activity, bundle, 4);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            } else if (method.equalsIgnoreCase("pageIdentify"))
            {
                String action = json.optString("Action");
                if (!StringUtil.isEmpty(action))
                {
                    if (action.equalsIgnoreCase("helpcenter"))
                    {
                        if (activity != null)
                        {
                            // The feedback menu is shown from a Runnable posted to the application
                            // handler rather than on the bridge call's own thread; the activity
                            // null check only decides whether anything is posted.
                            IreaderApplication.getInstance().getHandler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // The webView is captured at post time; the instanceof
                                        // check also covers null, so the extra null check does not
                                        // change the result.
                                        if (webView != null && webView instanceof CustomWebView)
                                        {
                                            JavascriptAction.ActionCallback web = ((CustomWebView) webView).getFragment();
                                            web.showFeedbackMenu();
                                        }
                                    } catch (Throwable e)
                                    {
                                        // Catching Throwable means any error from reaching the
                                        // fragment or showing the menu is printed instead of
                                        // escaping the posted task.
                                        if(e!=null){
                                            e.printStackTrace();
                                        }

                                    }

                                }
                            });
                        }
                    }
                }
            } else if (method.equalsIgnoreCase("Sign"))
            {
                //原生签到
                boolean signed = json.optBoolean("Signed", false);
                // A sign-in request starts only when the page reports "Signed" as true; false or
                // absent does nothing.
                if (signed)
                {
                    SignController.getInstance().requestSignDataIfUnsigned();
                }
            } else if (method.equalsIgnoreCase("Movie"))
            {
                try
                {
                    // The movie command works in two ways: with "MovieData" it closes this screen
                    // and returns a result to the caller, without it it opens the movie plugin
                    // screen.
                    JSONObject movieJsonObj = json.optJSONObject("MovieData");
                    if (movieJsonObj != null)
                    {
                        Long cinemaid = movieJsonObj.optLong("cinemaid");
                        Long roomid = movieJsonObj.optLong("roomid");
                        Long mpid = movieJsonObj.optLong("mpid");
                        // All three ids must be positive for the extras to be returned; cinemaid
                        // 5, roomid 0, mpid 7 still gives RESULT_OK but with no extras. optLong
                        // gives 0 for missing keys, so a missing id counts as invalid.
                        if (cinemaid > 0 && roomid > 0 && mpid > 0)
                        {
                            Intent data = new Intent();
                            data.putExtra("cinemaid", cinemaid);
                            data.putExtra("roomid", roomid);
                            data.putExtra("scheduleid", mpid);
                            // The mpid value goes back under the "scheduleid" extra name, so the
                            // receiving side must read that key, not "mpid".
                            activity.setResult(Activity.RESULT_OK, data);
                        } else
                        {
                            activity.setResult(Activity.RESULT_OK);
                        }
                        // The activity finishes in both cases, and the right-slide animation is
                        // set after finish so the closing screen slides out the opposite way from
                        // how screens open.
                        activity.finish();
                        Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
                    } else
                    {
                        String action = json.optString("Action");
                        int page_type = -1;
                        String data = json.optString("Data");
                        // "Data" is read as a string and parsed again; a missing or malformed
                        // value makes this constructor throw, and the Throwable catch below
                        // swallows it, so no screen opens.
                        JSONObject jsonDataObject = new JSONObject(data);
                        int cityId = jsonDataObject.optInt("cityId");
                        int movieId = jsonDataObject.optInt("movieId");
                        long cinemaId = jsonDataObject.optLong("cinemaId");
                        int roomId = jsonDataObject.optInt("roomId");
                        String scheduledId = jsonDataObject.optString("scheduledId");
                        // page_type stays -1 for any action other than Season (2) or SeatSelection
                        // (3); the plugin gets -1 as is.
                        if (action.equalsIgnoreCase("Season"))
                        {
                            page_type = 2;
                        } else if (action.equalsIgnoreCase("SeatSelection"))
                        {
                            page_type = 3;
                        }
                        // The movie plugin must be loaded before loadClass, because the activity
                        // class name below is resolved through the application class loader by
                        // name.
                        PluginManager.loadDiffPlugin("pluginwebdiff_movie");
                        // A class that cannot be found throws ClassNotFoundException, which the
                        // Throwable catch takes, so the page command just does nothing.
                        Class movieClass = IreaderApplication.getInstance().getClassLoader().loadClass(
                                "com.torbedor.iReader.movie.ui.activity.MovieActivity");
                        Intent intent = new Intent();
                        intent.putExtra("movie_id", movieId);
                        intent.putExtra("page_type", page_type);
                        intent.putExtra("city_id", cityId);
                        intent.putExtra("cinema_id", cinemaId);
                        intent.putExtra("room_id", roomId);
                        intent.putExtra("scheduele_id", scheduledId);
                        // The intent is built and started from APP.getCurrActivity() rather than
                        // the activity argument, so it opens on top of whichever screen is in
                        // front at that moment.
                        intent.setClass(APP.getCurrActivity(), movieClass);
                        APP.getCurrActivity().startActivity(intent);
                        Util.overridePendingTransition(APP.getCurrActivity(),
                                R.anim.push_left_in, R.anim.push_left_out);
                    }
                } catch (Throwable e)
                {
                    e.printStackTrace();
                }
            } else if (method.equalsIgnoreCase("Location"))
            {
                String jsCallBack = json.optString("Callback");
                requestLocation(activity, webView, jsCallBack);
            } else if (method.equalsIgnoreCase("AvatarFrame"))
            {
                // The raw AvatarFrameData string is handed to the manager unparsed; an absent key
                // saves "".
                String data = json.optString("AvatarFrameData");
                AvatarFrameManager.getInstance().saveFrameData(data);
            } else if (method.equalsIgnoreCase("getBookShelfIds"))
            {
                // The posted task below uses webView later, so a null view ends the command here
                // rather than failing inside the handler.
                if (webView == null)
                {
                    return;
                }
                // A missing "Callback" gives "", and the script is still built with an empty
                // function name, so the page should always supply one.
                final String callback = json.optString("Callback");
                // The shelf query and the loadUrl both run inside a task posted to the application
                // handler, keeping them in one ordered block.
                IreaderApplication.getInstance().getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String bookIds = DBAdapter.getInstance().getBookShelfIds();
                        // The id list string is quoted as one JavaScript string argument, so the
                        // page receives it as text and must split or parse it itself.
                        String javaScript = "javascript:" + callback + "(" + JSONObject.quote(bookIds) + ")";
                        webView.loadUrl(javaScript);
                    }
                });
            } else if (method.equalsIgnoreCase("cloudNoteDetail"))
            {//打开云笔记详情
                if (activity != null)
                {
                    // Only the unique id is filled in on a new NoteBook; the opened note list page
                    // gets everything else from that id.
                    NoteBook mBook = new NoteBook();
                    String id = json.optString("Id");
                    mBook.mUnique = id;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("NoteBook", mBook);
                    // isPlugin false together with the built page URL routes to the in-app note
                    // list fragment; request code 5 identifies the result when that page closes.
                    boolean isPlugin = false;
                    String aNavi = UrlRouter
                            .buildPageUrl("BookNoteListFragment");
                    // The page is opened from the current front activity, while the transition
                    // below is applied to the activity argument.
                    UrlRouter.openUrlForResultNewActivity(APP.getCurrActivity(), aNavi,
                            bundle, 5, isPlugin);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                }
            } else if (method.equalsIgnoreCase("Push"))
            {
                // 查看push开关是否打开  关闭则调用 Push开关
                if (!NotificationSwitchManager
                        .isNotificationEnabled(IreaderApplication.getInstance())
                        && !GlobalFieldRely.isShowingGlobalDialog)
                {
                    // 在主线程中提示开启通知
                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                    {

                        // The dialog is posted to the application handler and shown over the front
                        // activity; the isShowingGlobalDialog check above keeps it from stacking
                        // on another global dialog.
                        @Override
                        public void run()
                        {
                            // The dialog text is a fixed Chinese string rather than a resource,
                            // and true is passed unchanged as the dialog's last flag.
                            NotificationSwitchManager.showDialog(APP.getCurrActivity(),"开启通知才能接收阅读提醒", true);
                        }
                    });
                }
            }

        }
    }

    /**
     * 定位请求，空实现
     */
    private static void requestLocation(final Activity activity, final WebView webView, final String jsCallBack)
    {

    }


    /**
     * 空实现
     */
    public static final void onJsonCallback(JSONObject json)
    {

    }

    /**
     * Calls the page's global clientUnClock function with no arguments; like the other callbacks
     * it must run on the main thread, and it loads whether or not the page defines that function.
     */
    public static final void callClientUnClock(WebView webView)
    {
        String script = "javascript:clientUnClock()";
        webView.loadUrl(script);
    }

    /**
     * 发送书籍下载状态广播
     */
    public static final void sendDownloadBroadcast(int bookId, int downLoadStatus, float percent)
    {
        // Cancel is the starting action, so a status code outside the switch, for example 7, is
        // broadcast as Cancel.
        String actionName = "com.torbedor.iReader.download.Cancel";

        Bundle bundle = new Bundle();
        bundle.putInt("bookid", bookId);

        // Negative codes are the error (-1) and start (-2) states; 0 to 4 map to cancel, change,
        // pause, wait and finish. Every broadcast carries the book id under "bookid".
        switch (downLoadStatus)
        {
            case -1:
                actionName = "com.torbedor.iReader.download.Error";
                break;
            case -2:
                actionName = "com.torbedor.iReader.download.Start";
                break;
            // Only the progress state carries a "percent" extra; receivers of the other actions
            // must not expect it.
            case 1:
                actionName = "com.torbedor.iReader.download.Change";
                bundle.putFloat("percent", percent);
                break;
            case 2:
                actionName = "com.torbedor.iReader.download.Pause";
                break;
            case 0:
                actionName = "com.torbedor.iReader.download.Cancel";
                break;
            case 3:
                actionName = "com.torbedor.iReader.download.Wait";
                break;
            case 4:
                actionName = "com.torbedor.iReader.download.Finish";
                break;
            default:
                break;
        }

        // The broadcast has no "DownloadType" extra, so when such a bundle reaches
        // dispatchDownloadCallback it gets the default 0 and goes to the book download handler.
        Intent intent = new Intent();
        intent.setAction(actionName);//设置发送的Action
        intent.putExtras(bundle);//设置基本参数
        APP.getAppContext().sendBroadcast(intent);
    }

    /**
     * 发送APK下载状态广播
     */
    public static final void sendFileDownloadBroadcast(FileDownloadInfor downLoadTask, int downLoadStatus)
    {
        // A task without file details is ignored, and only tasks of type 6 are broadcast; all
        // others return with no broadcast.
        if (downLoadTask == null || downLoadTask.mFileInforExt == null)
        {
            return;
        }
        if (downLoadTask.mType == 6)
        {
            // Error is the starting action, so any outer status not handled below, for example 1,
            // is broadcast as Error.
            String actionName = "com.torbedor.iReader.download.Error";
            Context context = APP.getAppContext();
            if (context == null)
            {
                return;
            }
            Bundle bundle = new Bundle();
            // "DownloadType" 1 is what makes dispatchDownloadCallback send this bundle to
            // downloadHandler instead of the book handler.
            bundle.putInt("DownloadType", 1);
            bundle.putString("FileName", downLoadTask.mFileName);

            switch (downLoadStatus)
            {
                case 4:
                    // For outer status 4 the task's own download status chooses the action; an
                    // inner status outside 0 to 4 leaves it as Error.
                    switch (downLoadTask.mDownload_INFO.downloadStatus)
                    {
                        case 1:
                            actionName = "com.torbedor.iReader.download.Change";
                            bundle.putFloat("percent", (float) downLoadTask.mDownload_INFO.mPercentage);
                            break;
                        case 2:
                            actionName = "com.torbedor.iReader.download.Pause";
                            break;
                        case 0:
                            actionName = "com.torbedor.iReader.download.Cancel";
                            break;
                        case 3:
                            actionName = "com.torbedor.iReader.download.Wait";
                            break;
                        case 4:
                            //下载完成
                            actionName = "com.torbedor.iReader.download.Finish";
                            break;
                        default:
                            break;
                    }
                    break;
                // Outer status 3 is always a progress update, with the task's percentage cast to
                // float under "percent".
                case 3:
                    actionName = "com.torbedor.iReader.download.Change";
                    bundle.putFloat("percent", (float) downLoadTask.mDownload_INFO.mPercentage);
                    break;
                // A cancel also carries the APK package name so the page can tell which package's
                // download stopped.
                case 5:
                    actionName = "com.torbedor.iReader.download.Cancel";
                    bundle.putString("PackageName", downLoadTask.mFileInforExt.getApkPackageName());//下载的包名
                    break;
                default:
                    //其余状态按错误处理
                    break;
            }

            // The file name travels in every broadcast, so receivers can match the update to a
            // download even when no package name is sent.
            Intent intent = new Intent();
            intent.setAction(actionName);//设置发送的Action
            intent.putExtras(bundle);//设置基本参数
            APP.getAppContext().sendBroadcast(intent);
        }
    }


    /**
     * 按下载类型把下载状态分发给网页
     */
    public static final void dispatchDownloadCallback(CustomWebView webView, String actionName, Bundle bundle)
    {
        // A missing view or bundle means there is no page to notify and nothing to send, so the
        // call returns.
        if (webView == null || bundle == null)
        {
            return;
        }
        // A bundle without "DownloadType" reads as 0, so book broadcasts from
        // sendDownloadBroadcast take the default branch, while file broadcasts marked 1 go to
        // downloadHandler.
        int downType = bundle.getInt("DownloadType", 0);
        switch (downType)
        {
            case 1:
                downloadHandler.onDownloadBroadcast(webView, actionName, bundle);
                break;
            // Every value other than 1 lands here, so any new download type must get its own case
            // to avoid being treated as a book download.
            default:
                //包含对书籍的下载
                defaultDownloadHandler.sendJsDownloadStatus(webView, actionName, bundle);
                break;
        }

    }

}
