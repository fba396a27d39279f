/*
 * Runs the Wi-Fi book transfer screen. It shows either a no-Wi-Fi prompt or the device's HTTP
 * address with a QR code and a copy button, and it starts the shared WifiServerManager while an
 * address is available. The app's network-change broadcast re-runs showState, and onDestroy stops
 * the server and unregisters the receivers. Received file names enter through showReceivedFile,
 * which expands a panel in the toolbar; displayFileName slides each name in, and names that arrive
 * while an animation runs wait in pendingFiles. Handler message 214 collapses the panel 4000 ms
 * later, and collapseReceiveLayout keeps postponing itself while the presenter reports pending
 * files.
 */
package com.torbedor.iReader.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.QrCodeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.presenter.WifiSendPresenter;
import com.torbedor.iReader.ui.view.BaseView;

import wifi.transfer.WifiServerManager;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;

public class WifiSendActivity extends ActivityBase implements BaseView{
    /**
     * Re-evaluates the layout when the app-specific net change broadcast arrives. It is registered
     * in initNetworkState and unregistered in releaseResources.
     */
    public class SendReceiver extends BroadcastReceiver {
        SendReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.E("dalongTest", "onReceive aa:");
            if (intent.getAction().equals("com.torbedor.iReader.net.change")) {
                // 网络类型3表示wifi
                if (Device.getNetType() == 3) {
                    // Choosing the connected state can still end up showing the disconnected
                    // layout, because showState falls back when no IP address can be read.
                    WifiSendActivity.this.showState(1);
                } else {
                    WifiSendActivity.this.showState(0);
                }
            }
        }
    }

    /**
     * Set only through attachPresenter. onCreate, onDestroy and collapseReceiveLayout dereference
     * it, so it must be attached before any of them use it.
     */
    private WifiSendPresenter presenter;
    /**
     * These are the two values showState handles; any other value leaves every view unchanged.
     */
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTED = 0;
    
    private TextView toolbarTitle;
    public RelativeLayout noWifiLayout;
    public RelativeLayout pcSendLayout;
    public RelativeLayout qrSendLayout;
    public TextView noWifiIpText;
    public TextView ipText;
    private View receiveLayout;             //接收书籍的提示
    private TextView copyButton;
    
    private ValueAnimator expandAnimator;
    private ValueAnimator collapseAnimator;
    private AnimatorSet fileAnimator;
    
    /**
     * FIFO queue of file names that arrived while the expand or file animation was running. It is
     * created lazily and drained one name per file animation end.
     */
    private List<String> pendingFiles;
    /**
     * Created once with the field, so the same instance is registered and unregistered.
     */
    private BroadcastReceiver networkReceiver = new SendReceiver();
    
    @Override
    public void setPresenter(Object presenter) {
       attachPresenter((WifiSendPresenter) presenter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_sendbook);
        initViews();
        // Must follow initViews, because showState writes to the views that initViews looks up.
        initNetworkState();
        
        EventMapData  evetn = new EventMapData();
        evetn.page_type = "transfer_wifi";
        evetn.page_name = "wifi传书";
        evetn.cli_res_type = "show";
        ArrayMap<String, String> ext = new ArrayMap<>();
        // Records whether the screen was opened on Wi-Fi, as the string "true" or "false".
        ext.put("is_wifi", Device.getNetType() == 3 ? "true" : "false");
        evetn.ext = ext;
        Util.showEvent(evetn);
        
        // The presenter is attached first because registerReceiver is called through the field.
        attachPresenter(new WifiSendPresenter(this));
        presenter.registerReceiver(savedInstanceState);
    }
    
    /**
     * 初始化界面
     */
    private void initViews(){
        noWifiLayout = (RelativeLayout) findViewById(R.id.linWifiNotConnect);
        pcSendLayout = (RelativeLayout) findViewById(R.id.wifi_pc_sendbook);
        qrSendLayout = (RelativeLayout) findViewById(R.id.wifi_qr_sendbook);
        noWifiIpText = (TextView) findViewById(R.id.httpip_no_wifi);
        ipText = (TextView) findViewById(R.id.httpip);
        receiveLayout = findViewById(R.id.wifi_receive_layout);
        
        copyButton = (TextView) findViewById(R.id.copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast appears only when the copy reports success; the click event below is
                // logged either way.
                if (Util.copyText(ipText.getText())) {
                    APP.showToast(getResources().getString(R.string.copy_success));
                }
                
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("page_type", "transfer_wifi");
                map.put("page_name", "wifi传书");
                map.put("cli_res_type", "copy");
                map.put("cli_res_name", "复制链接");
                BEvent.clickEvent(map, true, null);
            }
        });
        
        noWifiIpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs a set_up click together with the current Wi-Fi flag, then opens the system
                // Wi-Fi settings.
                EventMapData evetn = new EventMapData();
                evetn.page_type = "transfer_wifi";
                evetn.page_name = "wifi传书";
                evetn.cli_res_type = "set_up";
                
                ArrayMap<String, String> ext = new ArrayMap<String, String>();
                ext.put("is_wifi", Device.getNetType() == 3 ? "true" : "false");
                evetn.ext = ext;
                
                Util.clickEvent(evetn);
                
                // 跳转到wifi设置界面
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(intent);
            }
        });
    }

    @Override
    public void assembleToolbar() {
        // Styles the toolbar title white on the Wi-Fi blue background, matching the QR code color
        // used in showState.
        toolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title_id);
        toolbarTitle.setText(R.string.bookshelf_wifi_transfer);
        toolbarTitle.setTextColor(APP.getResources().getColor(R.color.white));
        mToolbar.setNavigationIcon(R.drawable.titlebar_navi_icon_white);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.color_wifi_blue));
    }
    
    @Override
    protected int getStatusBarBgColor() {
        return 0;
    }
    
    /**
     * 初始化Wifi状态
     */
    private void initNetworkState(){
        int netType = Device.getNetType();
        // Maps the net type to STATE_CONNECTED or STATE_DISCONNECTED before registering the
        // receiver, so the first layout is correct without waiting for a broadcast.
        showState(netType == 3 ? 1 : 0);
        registerNetworkReceiver();
    }

    /**
     * 释放资源
     */
    private void releaseResources() {
        unregisterNetworkReceiver();
        // Stops the server that showState starts in the connected case.
        WifiServerManager.getInstance().stop();
    }

    /**
     * In the disconnected case it shows the prompt and hides the transfer panels, the address and
     * the copy button. In the connected case it resolves the address, falls back to the
     * disconnected case when the address is empty, shows the address as text and as a QR code,
     * then starts the server. Each connected broadcast repeats all of this.
     */
    public void showState(int state) {
        switch (state) {
            case STATE_DISCONNECTED:
                noWifiLayout.setVisibility(View.VISIBLE);
                pcSendLayout.setVisibility(View.GONE);
                qrSendLayout.setVisibility(View.GONE);
                copyButton.setVisibility(View.INVISIBLE);
                ipText.setVisibility(View.GONE);
                break;
            case STATE_CONNECTED:
                String address = getHttpAddress();
                // 判断是否获得ip地址，没有获得则按断开处理
                if (StringUtil.isEmpty(address)) {
                    showState(STATE_DISCONNECTED);
                    return;
                }
                noWifiLayout.setVisibility(View.GONE);
                pcSendLayout.setVisibility(View.VISIBLE);
                qrSendLayout.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);
                ipText.setVisibility(View.VISIBLE);
                ipText.setText(address);
                ImageView iv = (ImageView) findViewById(R.id.qr_iv);
                // 127 dp is converted to pixels and used for both the width and the height of the
                // QR bitmap.
                int size = Util.dipToPixel(getResources(), 127);
                Bitmap bitmap = QrCodeUtil.createQrBitmap(address, size,
                        size, getResources().getColor(R.color.color_wifi_blue), null, "/mnt/sdcard/a.jpg");
                iv.setImageBitmap(bitmap);
                WifiServerManager.getInstance().start();
                break;
        }
    }

    /**
     * Returns the dotted host address only when Wi-Fi is enabled and the connection info reports a
     * nonzero IP. An IP of 0 means no address is assigned, so "" is returned instead.
     */
    private String getWifiIpAddress() throws SocketException {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            if (ipAddress != 0) {
                InetAddress inetAddress = Util.intToInet(ipAddress);
                return inetAddress.getHostAddress();
            }
        }
        return "";
    }

    private String getHttpAddress() {
        String result = "";
        try {
            String wifiIpAddress = getWifiIpAddress();
            if(StringUtil.isEmpty(wifiIpAddress)){
                result = "";
            }else
                result = "http://" + getWifiIpAddress() + ":10123";
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return result;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the toolbar colors on every resume, not only in assembleToolbar.
        mToolbar.setBackgroundColor(getResources().getColor(R.color.color_wifi_blue));
        mToolbar.setTitleTextColor(APP.getResources().getColor(R.color.white));
    }

    @Override
    protected void onDestroy() {
        // Stops the server and network receiver, unregisters the presenter's receiver, and drops
        // any pending delayed collapse. It then cancels the animators so their update listeners
        // stop touching views after destroy.
        releaseResources();
        super.onDestroy();
        presenter.unregisterReceiver();
        getHandler().removeMessages(214);
        if (fileAnimator != null) {
            fileAnimator.cancel();
        }
        
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
        
        if (collapseAnimator != null) {
            collapseAnimator.cancel();
        }
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * 注册广播接收器
     */
    private void registerNetworkReceiver() {
        // Registration failures are only logged, so the screen still opens without live network
        // updates.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torbedor.iReader.net.change");
            registerReceiver(networkReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消广播接收器
     */
    private void unregisterNetworkReceiver() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // catching it means a failed registration cannot crash onDestroy.
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Code 213 expects the book name as a String in msg.obj; it logs an event and queues a
        // feature upload task. Code 214 is the delayed collapse. Unhandled codes return false.
        switch (msg.what) {
            case 213:
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("bookname", (String)msg.obj);
                BEvent.event("wifi_send01", map);
                TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_13);
                return true;
                
            case 214:
                // 收起接收文件的提示
                collapseReceiveLayout();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean isThemeToolbar() {
        return false;
    }
    
    public void attachPresenter(WifiSendPresenter presenter){
        this.presenter = presenter;
    }

    /**
     * Handles three cases. If the panel is hidden and idle, it expands it and shows the name at
     * the end. If an expand or file animation is running, it queues the name. Otherwise the panel
     * is open and idle, so the name is shown at once.
     */
    public void showReceivedFile(final String fileName) {
        toolbarTitle.setVisibility(View.GONE);
        
        if (expandAnimator == null && receiveLayout.getVisibility() != View.VISIBLE) {
            TextView fileNameText = (TextView) findViewById(R.id.wifi_receive_file);
            if (fileNameText != null) {
                // Keeps the old name hidden during expansion, so a name appears only once the
                // panel is full width.
                fileNameText.setVisibility(View.INVISIBLE);
            }
            
            receiveLayout.setVisibility(View.VISIBLE);
            final int fromSize = Util.dipToPixel(getResources(), 40);
            // The target width is the toolbar width minus the right edge of its first child minus
            // 30 dp. For example, a 1080 px toolbar with a child ending at 144 px and 30 dp = 90
            // px gives 846 px, growing from 40 dp = 120 px.
            final int toSize = mToolbar.getMeasuredWidth() - mToolbar.getChildAt(0).getRight() - Util.dipToPixel(getResources(), 30);
            expandAnimator = ValueAnimator.ofInt(fromSize, toSize);
            expandAnimator.setDuration(600);
            expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    receiveLayout.getLayoutParams().width = value;
                    receiveLayout.setAlpha(animation.getAnimatedFraction());
                    receiveLayout.requestLayout();
                    
                    // At fraction 1 the name is shown and expandAnimator is cleared, so later
                    // calls take the queue branch or the direct branch instead of expanding again.
                    if (animation.getAnimatedFraction() >= 1) {
                        displayFileName(fileName);
                        expandAnimator = null;
                    }
                }
            });
            expandAnimator.start();
        } else if ((expandAnimator != null && expandAnimator.isRunning())
                || (fileAnimator != null && fileAnimator.isRunning())) {
            // 动画仍在进行时又有新的文件发送过来，先排队等待显示
            if (pendingFiles == null) {
                pendingFiles = new LinkedList<String>();
            }
            // Queued names are shown in arrival order by the file animator's end listener.
            pendingFiles.add(fileName);
        } else {
            displayFileName(fileName);
        }
    }
    
    /**
     * 闭合展开的空间，恢复显示标题栏标题
     */
    public void collapseReceiveLayout() {
        // While the presenter reports pending files, the panel stays open and the collapse is
        // retried every 4000 ms.
        if (!presenter.hasNoPendingFiles()) {
            getHandler().sendEmptyMessageDelayed(214, 4000);
            return;
        }
        
        // Uses the same widths as the expansion in reverse, while alpha fades from 1 to 0.
        final int fromSize = mToolbar.getMeasuredWidth() - mToolbar.getChildAt(0).getRight() - Util.dipToPixel(getResources(), 30);
        final int toSize = Util.dipToPixel(getResources(), 40);
        collapseAnimator = ValueAnimator.ofInt(fromSize, toSize);
        collapseAnimator.setDuration(600);
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                receiveLayout.getLayoutParams().width = value;
                receiveLayout.setAlpha(1 - animation.getAnimatedFraction());
                receiveLayout.requestLayout();
                
                // Restores the title and sets the panel to GONE, so the next showReceivedFile
                // takes the expand branch again.
                if (animation.getAnimatedFraction() >= 1) {
                    toolbarTitle.setVisibility(View.VISIBLE);
                    receiveLayout.setVisibility(View.GONE);
                }
            }
        });
        collapseAnimator.start();
    }

    public void displayFileName(final String fileName) {
        // A new name cancels any scheduled collapse, so the panel cannot close mid-display.
        getHandler().removeMessages(214);
        TextView fileNameText = (TextView) findViewById(R.id.wifi_receive_file);
        
        if (fileNameText != null) {
            fileNameText.setText(fileName);
            fileNameText.setVisibility(View.VISIBLE);
            
            // Slides the name up from 100 px below its final position to 0.
            ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(fileNameText, "translationY", new float[] { 100f, 0f });
            ObjectAnimator closeAnimator = ObjectAnimator.ofFloat(fileNameText, "translationY", new float[] { 0f, 0f });
            
            fileAnimator = new AnimatorSet();
            // closeAnimator是一个空动作，只用来延时
            fileAnimator.play(closeAnimator).after(translateAnimator);
            // AnimatorSet applies this duration to each child, so the slide and the hold take 800
            // ms each, 1600 ms in total.
            fileAnimator.setDuration(800);
            fileAnimator.start();
            fileAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {
                    
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clears the reference before showing the next queued name, so
                    // showReceivedFile sees no running file animation once the queue is empty.
                    fileAnimator = null;
                    if (pendingFiles != null && pendingFiles.size() > 0) {
                        displayFileName(pendingFiles.remove(0));
                    }
                    // Schedules the collapse 4000 ms after each name finishes;
                    // collapseReceiveLayout still defers while the presenter reports pending
                    // files.
                    getHandler().sendEmptyMessageDelayed(214, 4000);
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled animation, for example from onDestroy, removes any scheduled
                    // collapse.
                    getHandler().removeMessages(214);
                }
            });
        }
    }

}
