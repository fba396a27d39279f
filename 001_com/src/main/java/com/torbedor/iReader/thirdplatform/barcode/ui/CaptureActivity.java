/*
 * Runs the camera scanning screen. Once the preview surface exists and camera permission is
 * granted, it opens the camera and starts a DecodeThread. It then keeps asking CameraManager for
 * preview frames and autofocus, and the results and retries come back as messages to
 * onHandleMessage on the app's current handler. The DecodeState field and the previewing and
 * surfaceReady flags are shared by lifecycle callbacks, handler messages and the viewfinder redraw
 * loop. A decoded result is routed by format: product codes open a web page, and QR content leads
 * to a server request, a local transfer page, a browser prompt or a plain text screen.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.syvetia.FeeDispatcher;
import permission.PermissionUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import barcode.BarBookItem;
import barcode.BarErrorItem;
import barcode.BarLinkItem;
import barcode.BarcodeParser;
import barcode.CameraManager;
import barcode.DecodeThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getResources is overridden at the end to return the application instance's resources, so every
 * lookup here, including the colors in setFlashLight, goes through that object.
 */
public class CaptureActivity extends ActivityBase {

    /**
     * Only PREVIEW lets MSG_AUTO_FOCUS re-arm autofocus, so moving to SUCCESS or DONE ends the
     * focus loop without cancelling anything.
     */
    private enum DecodeState {
        PREVIEW, // 预览
        SUCCESS, // 拍摄成功
        DONE // 拍摄结束
    }

    /**
     * These codes arrive on APP.getCurrHandler() and are dispatched in onHandleMessage;
     * MSG_AUTO_FOCUS is also passed to CameraManager as the reply code for autofocus requests.
     */
    private final int     MSG_DECODE_SUCC    = 7003; // 解码成功
    private final int     MSG_DECODE_FAIL    = 7004; // 解码失败
    private final int     MSG_AUTO_FOCUS     = 7001; // 自动聚焦
    private final int     MSG_SHOW_TORCH     = 7011; // 刷新闪光灯按钮
    /**
     * Marker searched for inside protocol QR content; when found after the first character, the
     * content is opened as a web page instead of being requested from the server.
     */
    private final String  EINKLOGIN_MSG      = "qr.EinkLogin";

    private LinearLayout backLayout;
    private ViewfinderView viewfinderView;
    private SurfaceView    previewView;
    private SurfaceHolder   surfaceHolder;
    private LinearLayout flashLightLayout;
    private ImageView flashLightImage;
    private TextView    barContentView;
    private TextView    switchText;

    private DecodeState decodeState;
    private DecodeThread decodeThread;
    private HttpChannel httpChannel;

    /**
     * Both are reset to null in resetState and handed unchanged to each new DecodeThread.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    /**
     * True means the torch is off; the flash button flips it, and openCamera, pausePreview and
     * shutdownDecoder force it back to true.
     */
    private boolean lightOff = true;
    /**
     * surfaceReady follows the surface callbacks and previewing follows open/restart versus
     * pause/shutdown; both are fed to the viewfinder on every redraw.
     */
    private boolean surfaceReady = false;
    private boolean previewing = false;

    // 扫码框绘制
    private Runnable viewfinderRefresher = new Runnable() {
        // Reposts itself every 30 ms, so drawing continues until shutdownDecoder removes it;
        // openCamera and restartPreview remove it before posting so repeated calls do not stack
        // extra loops.
        public void run() {
            viewfinderView.setDrawMode(surfaceReady, previewing);
            // With no current handler the loop ends after this frame.
            if (APP.getCurrHandler() != null) {
                APP.getCurrHandler().postDelayed(this, 30);
            }
        }
    };

    // 打开/取消 url对话框
    private ListenerDialogEvent urlDialogListener=new ListenerDialogEvent(){
        @Override
        public void onEvent(int btnID, Object pObjCurr, Object pObjCache, int bookOffset) {
            // Button 1 with pObjCurr true and a URL in pObjCache opens the browser; every other
            // outcome, and a failed browser open, resumes scanning. After a successful open,
            // preview resumes through onResume when the user comes back.
            if(btnID==1) {
                // pObjCurr is cast to Boolean without a check, so the dialog must deliver a
                // Boolean for button 1.
                if((Boolean)pObjCurr) {
                    if(pObjCache!=null) {
                        boolean openSuccess=APP.openURLByBrowser((String)pObjCache);
                        if(!openSuccess){
                            String msg=APP.getString(R.string.barcode_no_browser_open);
                            APP.showToast(msg);
                            restartPreview();
                        }
                    }else{
                        restartPreview();
                    }
                }else{
                    restartPreview();
                }
            } else {
                restartPreview();
            }
        }
    };

    // 取消获取对话框
    private APP.ProgressCancelListener cancelListener=new APP.ProgressCancelListener(){
        @Override
        public void onCancel(Object pObjCache) {
            // Cancelling the progress dialog aborts the QR request in flight, if any, so its late
            // events are not handled, then goes back to scanning.
            if(httpChannel!=null) {
                httpChannel.cancel();
            }
            restartPreview();
        }

    };


    /**
     * Ties the camera to the preview surface: the camera opens in surfaceChanged after permission,
     * and the decoder and driver are released in surfaceDestroyed.
     */
    private class PreviewSurfaceCallback implements SurfaceHolder.Callback{

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady=true;
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
            surfaceReady=true;
            // The first runnable opens the camera once permission is available. The other two both
            // log usPe_popup_click with pos matching the first argument and then close the screen:
            // tg 1 after sending the user to app settings, tg 0 otherwise.
            PermissionUtils.requestPermissionWithFallback("5", "android.permission.CAMERA",
                    APP.getString(R.string.zz_tip_msg_permission_request_camera), new Runnable() {
                @Override
                public void run() {
                    openCamera(holder);
                }
            }, null, new Runnable() {
                @Override
                public void run() {
                    // 跳转权限设置
                    PermissionUtils.openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                    HashMap<String, String> map = new HashMap<>();
                    map.put("tg", "1");
                    map.put("pos", "5");
                    BEvent.event("usPe_popup_click", map);
                    PermissionUtils.isSupported();
                    finish();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("tg", "0");
                    map.put("pos", "5");
                    BEvent.event("usPe_popup_click", map);
                    PermissionUtils.isSupported();
                    finish();
                }
            });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Decoder and camera driver are released only here; onPause just stops the preview.
            surfaceReady=false;
            shutdownDecoder();
        }

    }


    // 事件处理
    protected void onHandleMessage(Message msg) {
        // A success stores SUCCESS before handling, so a queued MSG_AUTO_FOCUS no longer re-arms
        // focus. A failure requests another frame, which keeps the decode loop running until a
        // result or a pause.
        switch (msg.what) {
            // 解码成功
            case MSG_DECODE_SUCC:
                // Drops further queued success messages so a single scan is handled once.
                APP.removeMessage(MSG_DECODE_SUCC);
                Result result = (Result) msg.obj;
                decodeState=DecodeState.SUCCESS;
                handleDecodeResult(result, null);
                // Records a feature task for every successful decode.
                TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_6);
                break;
            // 解码失败，重新请求预览帧
            case MSG_DECODE_FAIL:
                if (decodeThread != null) {
                    // Uses the same frame request code as openCamera, so the decoder's reply comes
                    // back here as success or failure again.
                    decodeState=DecodeState.PREVIEW;
                    CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 7005);
                }
                break;
            // 刷新闪光灯按钮
            case MSG_SHOW_TORCH:
                // The label follows lightOff; see setFlashLight for the inverted meaning.
                setFlashLight(lightOff);
                break;
            // 请求自动聚焦
            case MSG_AUTO_FOCUS:
                // Each finished focus returns as MSG_AUTO_FOCUS and requests the next one, but
                // only while still in PREVIEW.
                if (decodeState==DecodeState.PREVIEW) {
                    CameraManager.get().requestAutoFocus(APP.getCurrHandler(), MSG_AUTO_FOCUS);
                }
                break;
            default:
                break;
        }
    }




    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these calls come before
        // super.onCreate and setContentView; keep-screen-on stops the display dimming while
        // scanning.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏
        super.onCreate(savedInstanceState);
        LOG.E("dalongTest", "onCreate");
        setContentView(R.layout.barcode_capture_act);

        // With a translucent status bar the top bar is moved down by 24dp so the status bar does
        // not cover it.
        if (DisplayUtil.isTranslucentStatus) {
            RelativeLayout.LayoutParams ll_top = (RelativeLayout.LayoutParams)findViewById(R.id.ll_top).getLayoutParams();
            ll_top.topMargin = Util.dipToPixelRounded(24);
        }

        // The camera is not opened here; it waits for the surface callback that initViews
        // registers.
        resetState();
        initViews();
        initListeners();

        BEvent.event("search02");

    }


    @Override
    public int getContentPaddingTop() {
        return 0;
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    protected int getStatusBarBgColor() {
        return 0;
    }

    // 重置状态
    private void resetState() {
        // Clearing previewing makes the viewfinder draw its idle mode until a camera is opened.
        previewing=false;
        characterSet=null;
        decodeFormats=null;
        lightOff=true;
    }

    // 初始化界面组件
    private void initViews() {
        previewView=(SurfaceView)findViewById(R.id.preview_view);
        // PUSH_BUFFERS is required for camera preview on older Android versions and ignored on
        // newer ones.
        surfaceHolder=previewView.getHolder();
        surfaceHolder.addCallback(new PreviewSurfaceCallback());
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        backLayout=(LinearLayout)findViewById(R.id.llreturn);
        viewfinderView=(ViewfinderView)findViewById(R.id.viewfinder_view);
        flashLightImage=(ImageView)findViewById(R.id.ivFlashLight);
        flashLightLayout=(LinearLayout)findViewById(R.id.rlFlashLight);
        barContentView=(TextView)findViewById(R.id.tvBarContent);
        switchText=(TextView)findViewById(R.id.tvSwitch);
        flashLightLayout.setVisibility(View.INVISIBLE);
        // The framing rect places the content label 40dp above the scan box and the flash button
        // at its left edge. For example, rect.top 400 px at 3x density gives topMargin 400 − 120 =
        // 280 and leftMargin rect.left + 2. Without a rect both views stay hidden.
        Rect rect=CameraManager.get().getFramingRect();
        if (rect!=null) {
            barContentView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams viewLp=(RelativeLayout.LayoutParams)barContentView.getLayoutParams();
            if (viewLp==null) {
                viewLp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            viewLp.topMargin=rect.top-Util.dipToPixel(this.getApplicationContext(),40);
            viewLp.leftMargin=rect.left+2;
            barContentView.setLayoutParams(viewLp);
            flashLightLayout.setVisibility(View.VISIBLE);
            viewLp=(RelativeLayout.LayoutParams)flashLightLayout.getLayoutParams();
            if (viewLp==null) {
                viewLp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            viewLp.leftMargin=rect.left+2;
            flashLightLayout.setLayoutParams(viewLp);
        }else{
            barContentView.setVisibility(View.INVISIBLE);
            flashLightLayout.setVisibility(View.INVISIBLE);
        }
    }

    // 初始化监听器
    private void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        flashLightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flip first, then update the label, then drive the torch; swPenChanged(true)
                // turns it off, matching lightOff.
                lightOff = !lightOff;
                setFlashLight(lightOff);
                swPenChanged(lightOff);

            }
        });

    }

    protected void onResume() {
        super.onResume();
        LOG.E("dalongTest", "onResume");
        // On the first resume no decode thread exists yet, so no frame or focus request is made;
        // openCamera does that once the surface and permission are ready.
        restartPreview();

        //相机权限处理
        try {
            // Exceptions from the permission helpers are caught so resuming never fails because of
            // them.
            if (PermissionUtils.isDialogShowing() && PermissionUtils.hasPermission("android.permission.CAMERA")) {
                PermissionUtils.isSupported();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    protected void onPause() {
        super.onPause();
        LOG.E("dalongTest", "onPause");
        // The camera driver stays open here; only surfaceDestroyed closes it.
        pausePreview();
    }

    protected void onStop() {
        super.onStop();
        LOG.E("dalongTest", "onStop");
        // Any dialog left open by a scan result is dismissed when the screen is no longer visible.
        tryDismissDialog();
    }

    public void finish() {
        super.finish();
        PluginUtil.activityRightInRightOut(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        LOG.E("dalongTest", "onDestroy");
    }
    
    // 开始预览
    private void openCamera(SurfaceHolder surfaceHolder) {
        // Any open failure shows a toast and returns before a decode thread is created, leaving
        // previewing false and the screen idle.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        }catch (IOException e) {
            APP.showToast(APP.getString(R.string.barcode_camera_error));
            return;
        }catch (Exception e) {
            APP.showToast(APP.getString(R.string.barcode_camera_error));
            return;
        }
        // The order is: event, torch state, decoder thread, viewfinder loop and torch label,
        // preview, torch off, and finally the first frame and focus requests that start the loops
        // in onHandleMessage.
        BEvent.event("sd0501");
        // Reset so the torch label and hardware agree after a reopen.
        lightOff=true;
        previewing=true;
        decodeThread=new DecodeThread(decodeFormats, characterSet);
        decodeThread.start();
        if (APP.getCurrHandler()!=null) {
            APP.getCurrHandler().removeCallbacks(viewfinderRefresher);
            APP.getCurrHandler().post(viewfinderRefresher);
            APP.getCurrHandler().removeMessages(MSG_SHOW_TORCH);
            APP.getCurrHandler().sendEmptyMessage(MSG_SHOW_TORCH);
        }
        CameraManager.get().startPreview();
        swPenChanged(lightOff);
        if (decodeThread!=null) {
            decodeState=DecodeState.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 7005);
            CameraManager.get().requestAutoFocus(APP.getCurrHandler(), MSG_AUTO_FOCUS);
        }
    }

    // 重启预览
    private void restartPreview() {
        // Called after every dialog or request outcome. Setting PREVIEW before the requests lets
        // the autofocus loop resume, and with no decode thread only the preview and the UI refresh
        // restart.
        previewing=true;
        if (APP.getCurrHandler()!=null) {
            APP.getCurrHandler().removeCallbacks(viewfinderRefresher);
            APP.getCurrHandler().post(viewfinderRefresher);
            APP.getCurrHandler().removeMessages(MSG_SHOW_TORCH);
            APP.getCurrHandler().sendEmptyMessage(MSG_SHOW_TORCH);
        }
        CameraManager.get().startPreview();
        decodeState=DecodeState.PREVIEW;
        if (decodeThread!=null) {
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 7005);
            CameraManager.get().requestAutoFocus(APP.getCurrHandler(), MSG_AUTO_FOCUS);
        }
    }

    // 暂停预览
    private void pausePreview() {
        try {
            // DONE stops autofocus re-arming, and the queued success and failure messages are
            // removed so a late result cannot be handled a second time while a dialog is up; any
            // exception is swallowed.
            decodeState=DecodeState.DONE;
            lightOff=true;
            previewing=false;
            if (APP.getCurrHandler()!=null) {
                APP.getCurrHandler().sendEmptyMessage(MSG_SHOW_TORCH);
                APP.getCurrHandler().removeMessages(MSG_DECODE_SUCC);
                APP.getCurrHandler().removeMessages(MSG_DECODE_FAIL);
                APP.getCurrHandler().sendEmptyMessage(MSG_SHOW_TORCH);
            }
            swPenChanged(lightOff);
            CameraManager.get().stopPreview();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shutdownDecoder() {
        // Order matters: stop the preview, tell the decode thread to quit and wait for it, clear
        // the handler messages and viewfinder loop, and close the driver last.
        try {
            decodeState=DecodeState.DONE;
            lightOff=true;
            previewing=false;
            swPenChanged(lightOff);
            CameraManager.get().stopPreview();
            if (decodeThread!=null) {
                try {
                    Message message=Message.obtain(decodeThread.getHandler(), 7006);
                    message.sendToTarget();
                    // join blocks the calling thread until the decode thread has exited.
                    decodeThread.join();
                }catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            if (APP.getCurrHandler()!=null) {
                APP.getCurrHandler().removeMessages(MSG_DECODE_SUCC);
                APP.getCurrHandler().removeMessages(MSG_DECODE_FAIL);
                APP.getCurrHandler().removeCallbacks(viewfinderRefresher);
                APP.getCurrHandler().removeMessages(MSG_SHOW_TORCH);
            }
            CameraManager.get().closeDriver();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives lightOff, so with the torch off the button shows the on icon and the open label,
     * offering the next action.
     */
    private void setFlashLight(boolean show){
        try {
            if(show) {
                flashLightImage.setImageResource(R.drawable.barcode_light_on);
                switchText.setText(APP.getString(R.string.open));
                switchText.setTextColor(getResources().getColor(R.color.barcode_light_off_color));
            } else {
                flashLightImage.setImageResource(R.drawable.barcode_light_off);
                switchText.setText(APP.getString(R.string.close));
                switchText.setTextColor(getResources().getColor(R.color.barcode_light_on_color));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 切换闪光灯
    private void swPenChanged(final boolean sw){
        // True turns the torch off and false turns it on; a failing torch call is caught so
        // scanning is not interrupted.
        try {
           if (sw)       CameraManager.get().turnOffFlashLight();
           else          CameraManager.get().turnOnFlashLight();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 扫码结果处理
    public void handleDecodeResult(Result result, Bitmap barcode) {
        // Scanning already stopped at SUCCESS with no new frame requested, so paths that do not
        // restart the preview leave it idle until onResume or a dialog restarts it.
        BEvent.event("sd0502");
        String barContent = result.getText();
        BarcodeFormat barcodeFormat = result.getBarcodeFormat();
        if (BarcodeParser.isProductCode(barcodeFormat)) { //一维码 isbn
            // For example, content 9780000000000 gives URL.BARCODE_URL + "&isbn=9780000000000".
            String url = URL.BARCODE_URL + "&isbn=" + barContent;
            WebNavigator.openWebPage(this, url, false);
        }else if (BarcodeParser.isQrCode(barcodeFormat)) { //二维码各种content

            LOG.E("TAG",barContent);
            boolean isiReaderProtocol = BarcodeParser.isIReaderProtocol(barContent);
            if (isiReaderProtocol) {
                // indexOf > 0 requires the marker after the first character; content that begins
                // with it is requested from the server like any other protocol content.
                if (barContent.indexOf(EINKLOGIN_MSG) > 0) {
                    WebNavigator.openWebPage(this, barContent, false);
                } else {
                    //暂停扫码
                    pausePreview();
                    //进度提示框
                    String msg = APP.getString(R.string.barcode_processing);
                    // Cancelling this dialog goes to cancelListener, which aborts the request
                    // below.
                    APP.showProgressDialog(msg, cancelListener, null);
                    //请求
                    requestQrInfo(barContent);
                }
            } else if (BarcodeParser.isWifiServerUrl(barContent)) {
                // Opens the LocalBookFragment page with a flag and the scanned server URL so it
                // can receive books from that server.
                Bundle mArgusBundle = new Bundle();
                mArgusBundle.putBoolean("IS_FROM_WIFISENDBOOK", true);
                mArgusBundle.putString("WIFI_SERVER_URL", barContent);
                UrlRouter.openUrlInternal(true, this, UrlRouter.buildPageUrl(LocalBookFragment.class.getSimpleName()), mArgusBundle, -1, true);
            } else if (BarcodeParser.isWebUrl(barContent)) {
                // 浏览器打开
                pausePreview();
                String msg = APP.getString(R.string.barcode_scan_link) +barContent + APP.getString(R.string.barcode_open);
                APP.showDialog(APP.getString(R.string.ask_tital), msg, R.array.alert_btn_d, urlDialogListener, barContent);
            } else {
                // 显示扫码结果
                Intent intent = new Intent(this, ResultActivity.class);
                intent.putExtra("content", barContent);
                APP.startActivity(intent);
            }
        }
    }

    // 获取扫码结果
    private void requestQrInfo(String barContent) {
        // A previous channel is cancelled first so only the latest request's events are handled.
        if(httpChannel!=null) {
            httpChannel.cancel();
        }
        httpChannel=new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase request, int what, Object pObject) {
                switch (what) {
                    // Event 0 is handled as a network failure and resumes scanning; event 5
                    // carries the response body handed to handleQrResponse, and other events are
                    // ignored.
                    case 0: {
                        APP.hideProgressDialog();
                        restartPreview();
                        String msg = APP.getString(R.string.tip_net_error);
                        APP.showToast(msg);
                    } break;
                    case 5: {
                        APP.hideProgressDialog();
                        boolean res = handleQrResponse((String) pObject);
                        if(!res) {
                            String msg = APP.getString(R.string.barcode_get_error);
                            APP.showToast(msg);
                        }
                    } break;
                    default:
                        break;
                }
            }
        });
        // The scanned content itself is the request URL, with the app's common parameters
        // appended.
        String requestUrl = URL.appendURLParam(barContent);
        LOG.E("dalongTest","request qr url:" + requestUrl);
        httpChannel.get2(requestUrl);
    }

    // 按返回的 Action 处理 QRDownload / QRLink / QRError
    private boolean handleQrResponse(String resultStr) {
        // Expects JSON with a string Action and an object Data, with Action compared without case.
        // An empty body, missing fields, bad JSON, an empty book list, an unusable link or an
        // unparsable error restart the preview and return false, and the caller then shows
        // barcode_get_error. For example {"Action":"QRError","Data":{...}} restarts the preview,
        // shows the description and returns true.
        if (TextUtils.isEmpty(resultStr)) {
            restartPreview();
            return false;
        } else {
            try {
                JSONObject jsonObj = new JSONObject(resultStr);
                String action = jsonObj.optString("Action", "");
                JSONObject data = jsonObj.optJSONObject("Data");
                if (TextUtils.isEmpty(action) || data == null) {
                    restartPreview();
                    return false;
                }
                if ("QRDownload".equalsIgnoreCase(action)) {
                    ArrayList<BarBookItem> list = BarcodeParser.parseBookItems(data);
                    if (list==null || list.size()<=0) {
                        restartPreview();
                        return false;
                    }else {
                        // The title comes from the first book only. For 3 books the message is
                        // barcode_scan_data + 《name》 + barcode_deng + "3" + barcode_add_bookshelf;
                        // a single book uses barcode_zhe and no count.
                        String title = "《" + PATH.getBookNameNoQuotation(list.get(0).name) + "》";
                        String msg;
                        if (list.size() == 1) {
                            msg = APP.getString(R.string.barcode_scan_data) + title +APP.getString(R.string.barcode_zhe)
                                    + APP.getString(R.string.barcode_add_bookshelf);
                        }else {
                            msg = APP.getString(R.string.barcode_scan_data) + title + APP.getString(R.string.barcode_deng)
                                    + list.size() + APP.getString(R.string.barcode_add_bookshelf);
                        }
                        showAddBookDialog(list,msg);
                    }
                } else if ("QRLink".equalsIgnoreCase(action)) {
                    BarLinkItem link = BarcodeParser.parseLinkItem(data);
                    if (link == null || TextUtils.isEmpty(link.type)) {
                        restartPreview();
                        return false;
                    } else {
                        // Type "inside" opens in the app's web page and any other non-empty type
                        // goes to ApkInstallUtil.openUrl; the preview is not restarted on this
                        // path.
                        if (link.type.equals("inside")) {
                            WebNavigator.openWebPage(this, link.url, false);
                        } else { // outside
                            ApkInstallUtil.openUrl(getApplicationContext(), link.url);
                        }
                    }
                } else if ("QRError".equalsIgnoreCase(action)) {
                        // Scanning resumes before the error toast, whatever the parse result.
                        restartPreview();
                        BarErrorItem barErr = BarcodeParser.parseErrorItem(data);
                        if (barErr == null) {
                            return false;
                        } else {
                            APP.showToast(barErr.description);
                        }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                restartPreview();
                return false;
            }
        }
        return true;
    }

    // 是否加入书架
    private void showAddBookDialog(final ArrayList<BarBookItem> barBookItems,String msg) {
        APP.showDialog(APP.getString(R.string.ask_tital), msg, R.array.alert_btn_d, new ListenerDialogEvent() {
            @Override
            public void onEvent(int btnID, Object pObjCurr, Object pObjCache, int bookOffset) {
                // The preview restarts whatever the choice; on confirm each book is either passed
                // to FeeDispatcher or queued for download, then the screen returns result 10 and
                // closes.
                restartPreview();
                if (btnID == 1) {
                    if ((Boolean) pObjCurr) {
                        for (int i = 0; i < barBookItems.size(); i++) {
                            BarBookItem bookItem = barBookItems.get(i);
                            // Items with feeFlag 1 and bookType 5 are sent to FeeDispatcher as a
                            // QRDownload action wrapping only their feeData, and only when getP3
                            // is at least 16020003. Integer.parseInt throws if getP3 is not a
                            // number.
                            if(Integer.parseInt(PluginRely.getP3()) >= 16020003 && bookItem.feeFlag == 1 && bookItem.bookType == 5) {
                                JSONObject jsonObj = new JSONObject();
                                try {
                                    jsonObj.put("Action", "QRDownload");
                                    jsonObj.put("Data", bookItem.feeData);
                                    FeeDispatcher.getInstance().dispatchAction(jsonObj);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // This full path is the download task key used by containsTask,
                                // isRunning and startTask.
                                String bookFullName = PATH.getBookDir() + Util.getLegalFileName(bookItem.fileName);
                                if (!DownloadManager.getInstance().containsTask(bookFullName)) {
                                    String downloadURL = bookItem.downloadUrl;
                                    LOG.E("dalongTest", "downloadURL:" + downloadURL);
                                    //删除本地文件
                                    if (!TextUtils.isEmpty(downloadURL)) {
                                        FILE.delete(bookFullName);
                                        FILE.delete(PATH.getBookCachePathNamePostfix(bookFullName));
                                        DBAdapter.getInstance().deleteBook(bookFullName);
                                        //添加到下载队列
                                        int bookId = bookItem.bookId;
                                        downloadURL = URL.appendURLParam(downloadURL);
                                        HashMap<String, Object> BookInfo = new HashMap<String, Object>();
                                        BookInfo.put("getDRMAuth", false);
                                        BookInfo.put("bookVersion", 0);
                                        BookInfo.put("resourceName", bookItem.resourceName);
                                        BookInfo.put("resourceId", bookItem.resourceId);
                                        BookInfo.put("resourceType", bookItem.resourceType);
                                        BookInfo.put("resourceVersion", bookItem.resourceVersion);
                                        // Queued with bookVersion 0 and no DRM auth, with the
                                        // resource fields passed through from the parsed item.
                                        DownloadManager.getInstance().addTask(bookId,
                                                bookFullName,
                                                0,
                                                "",
                                                downloadURL, BookInfo);
                                        String bookName = "《" + PATH.getBookNameNoQuotation(bookItem.name) + "》";
                                        APP.showToast(bookName + APP.getString(R.string.add_bookshelf_succ));
                                    }
                                } else {
                                    // A task already known is restarted if idle, and success is
                                    // still reported.
                                    if (!DownloadManager.getInstance().isRunning(bookFullName)) {
                                        DownloadManager.getInstance().startTask(bookFullName);
                                    }
                                    String bookName = "《" + PATH.getBookNameNoQuotation(bookItem.name) + "》";
                                    APP.showToast(bookName + APP.getString(R.string.add_bookshelf_succ));
                                }
                            }
                        }
                        // Result 10 is set only after the user confirmed and every item was
                        // processed.
                        setResult(10);
                        finish();
                    }
                }
            }
        },null);
    }

    @Override
    public Resources getResources(){
        return IreaderApplication.getInstance().getResources();
    }
}
