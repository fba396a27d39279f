/*
 * Runs a network diagnosis screen. When a network is present, it fills in device and account info,
 * resets three check rows and, after one second, asks NetworkDiagnosePresenter to run the checks.
 * The public show* methods then write each row's address, time and normal/abnormal state, and
 * finally the overall verdict. When Device.getNetworkType() returns -1, it instead shows a
 * no-network layout whose button asks the presenter for network settings. The root view is kept
 * across onCreateView calls, and isNewView then skips the reset and restart; clicks cover a
 * throttled screenshot, dialing support and a rapid-tap counter that enables
 * AppSettings.developerMode.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppSettings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.NetworkDiagnosePresenter;
import com.torbedor.iReader.ui.view.networkDiagnose.DiagnoseScrollView;
import com.torbedor.iReader.ui.view.networkDiagnose.ShaderRotateView;

public class NetworkDiagnoseFragment extends BaseFragment<NetworkDiagnosePresenter> implements View.OnClickListener {
    public static final String TAG = NetworkDiagnoseActivity.class.getSimpleName();
    private DiagnoseScrollView mScrollView;//监测结果ScrollView
    private TextView mSaveTxt;//保存结果图片的Textview
    private TextView mResultView;//监测结果Textview
    private TextView mNetType;//网络类型
    private TextView mChecking1;//第一项检测的地址
    private TextView mChecking2;//第二项检测的地址
    private TextView mChecking3;//第三项检测的地址
    private TextView mDnsResult;//第一项检测的结果
    private TextView mLinkResult;//第二项检测的结果
    private TextView mCdnResult;//第三项检测的结果
    private TextView mOSModel;//手机的型号
    private TextView mOSVersion;//手机的系统版本
    private TextView mUserName;//用户名
    private TextView mCustomer;//联系客服
    private TextView mLinkChcking;//第二项异常结果的提示
    private TextView mCdnChecking;//第三项异常结果的提示
    private ViewStub mErrorView;//无网络的布局
    private View mNetErrorView;//无网络布局inflate后的View
    private ShaderRotateView mShaderRotateView;//雷达动画View

    private long lastScreenshotTime;//记录生成结果截图的上一次时间

    /**
     * Only onCreateView assigns this, and only to false, so once a cached root view has been
     * returned, onViewCreated and onActivityCreated never reset the rows or restart the diagnosis
     * for this instance.
     */
    private boolean isNewView = true;//当上一次还有显示View未销毁而需要复用时，需做些处理

    /**
     * 创建NetworkDiagnoseFragment
     *
     * @return 创建完成的NetworkDiagnoseFragment
     */
    public static NetworkDiagnoseFragment newInstance() {
        // The presenter is built with this fragment and attached before the fragment is returned,
        // because onClick and the delayed diagnose runnable call mPresenter without a null check.
        NetworkDiagnoseFragment fragment = new NetworkDiagnoseFragment();
        NetworkDiagnosePresenter presenter = new NetworkDiagnosePresenter(fragment);
        fragment.setPresenter(presenter);
        return fragment;
    }

    /**
     * Holds the inflated layout for the lifetime of the fragment instance, so a recreated view
     * hierarchy reuses the same widgets and whatever results they already show.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All the widget fields are looked up only on this first inflation; in the reuse branch
        // they keep pointing into the cached rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_networkdiagose, container, false);
            mScrollView = rootView.findViewById(R.id.diagnose_sv_network);
            mErrorView = rootView.findViewById(R.id.diagnose_viewstub_net_error);
            mResultView = rootView.findViewById(R.id.diagnose_tv_result);
            mNetType = rootView.findViewById(R.id.diagnose_tv_net_type);
            mChecking1 = rootView.findViewById(R.id.dignose_tv_checking_1);
            mChecking2 = rootView.findViewById(R.id.dignose_tv_checking_2);
            mChecking3 = rootView.findViewById(R.id.dignose_tv_checking_3);
            mDnsResult = rootView.findViewById(R.id.diagnose_tv_dns_result);
            mLinkResult = rootView.findViewById(R.id.diagnose_tv_link_result);
            mCdnResult = rootView.findViewById(R.id.diagnose_tv_cdn_result);
            mOSModel = rootView.findViewById(R.id.diagnose_tv_phone_brand);
            mOSVersion = rootView.findViewById(R.id.diagnose_tv_phone_os);
            mUserName = rootView.findViewById(R.id.diagnose_tv_username);
            mSaveTxt = rootView.findViewById(R.id.diagnose_tv_screenshot);
            mCustomer = rootView.findViewById(R.id.diagnose_tv_customer);
            mLinkChcking = rootView.findViewById(R.id.dignose_tv_checking_link_error);
            mCdnChecking = rootView.findViewById(R.id.dignose_tv_checking_cdn_error);
            mShaderRotateView = rootView.findViewById(R.id.diagnose_radar);
            mSaveTxt.setOnClickListener(this);
            mCustomer.setOnClickListener(this);
        } else {
            isNewView = false;
            //复用已有View，不再重置显示内容
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A network type of -1 is treated as no connection. This branch runs whether or not the
        // view is new, so a reused view can still switch to the error layout.
        if (Device.getNetworkType() == -1) {
            mScrollView.setVisibility(View.GONE);
            // A ViewStub can be inflated only once, so the inflated view is kept in mNetErrorView
            // and simply made visible again on later calls.
            if (mNetErrorView != null) {
                mNetErrorView.setVisibility(View.VISIBLE);
                Button mRetry = mNetErrorView.findViewById(R.id.bt_net_error);
                // The retry button is wired to this fragment's onClick, which sends the user to
                // the system network settings through the presenter.
                mRetry.setOnClickListener(this);
            } else {
                try {
                    mNetErrorView = mErrorView.inflate();
                    Button mRetry = mNetErrorView.findViewById(R.id.bt_net_error);
                    mRetry.setOnClickListener(this);
                } catch (Exception e) {
                    //inflate失败时直接显示ViewStub，防止出现空白页面
                    mErrorView.setVisibility(View.VISIBLE);
                    Log.e(TAG, "[ErrorViewStub.inflate()]:: ", e);
                }
            }
        } else {
            //isNewView==true表示新加载的就需要重置所需显示的内容
            if (isNewView) {
                if (mErrorView != null) {
                    mErrorView.setVisibility(View.GONE);
                }
                if (mNetErrorView != null) {
                    mNetErrorView.setVisibility(View.GONE);
                }
                mScrollView.setVisibility(View.VISIBLE);
                mLinkChcking.setVisibility(View.GONE);
                mCdnChecking.setVisibility(View.GONE);

                // The radar view is attached to the scroll view before the diagnosis starts in
                // onActivityCreated.
                mScrollView.setShaderRotateView(mShaderRotateView);
                updateNetInfo();
            }
        }
        // Registered on every call so the hidden tap counter in onClick works on both new and
        // reused views.
        mOSVersion.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isNewView) {
            //新加载页面load数据
            if (mPresenter != null && mScrollView != null && !mPresenter.isFinished() && mScrollView.getVisibility() == View.VISIBLE) {
                // The save and customer buttons stay invisible during a run; showDiagnoseResult
                // makes them visible again when the verdict arrives.
                mSaveTxt.setVisibility(View.INVISIBLE);
                mCustomer.setVisibility(View.INVISIBLE);
                startDiagnose();
            } else if (mSaveTxt != null) {
                mSaveTxt.setVisibility(View.VISIBLE);
                mCustomer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every address label and result field is reset to the "checking" placeholder colors before
     * the radar starts, so results from an earlier run do not stay on screen.
     */
    private void startDiagnose() {
        mChecking1.setText(APP.getString(R.string.diagnose_checking));
        mChecking1.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        mChecking2.setText(APP.getString(R.string.diagnose_checking));
        mChecking2.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        mChecking3.setText(APP.getString(R.string.diagnose_checking));
        mChecking3.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        mDnsResult.setText(APP.getString(R.string.diagnose_result_tip));
        mDnsResult.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        mLinkResult.setText(APP.getString(R.string.diagnose_result_tip));
        mLinkResult.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        mCdnResult.setText(APP.getString(R.string.diagnose_result_tip));
        mCdnResult.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        mResultView.setText(APP.getString(R.string.diagnose_result_tip));
        mResultView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));

        mShaderRotateView.start();
        // The presenter's diagnosis is posted 1000 ms later on APP's current handler, so the
        // placeholders and radar animation show before any result replaces them.
        APP.getCurrHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPresenter.startDiagnose();
            }
        }, 1000);
    }

    @SuppressLint("SetTextI18n")
    private void updateNetInfo() {
        String netType = NetworkUtil.getNetType(APP.getAppContext());
        // An empty or null type from NetworkUtil shows the unknown-type label instead of an empty
        // prefix.
        mNetType.setText(TextUtils.isEmpty(netType) ? APP.getString(R.string.diagnose_unknown_net_type) :
                APP.getString(R.string.diagnose_net_type_prefix) + netType);
        mOSModel.setText(APP.getString(R.string.diagnose_phone_brand) + DeviceInfor.mModelNumber);
        mOSVersion.setText(APP.getString(R.string.diagnose_phone_os) + Build.VERSION.RELEASE);

        String username = Account.getInstance().getUserName();
        // With no logged-in name, the default username string is shown after the username prefix.
        mUserName.setText(APP.getString(R.string.diagnose_username_tip) + (TextUtils.isEmpty(username) ? APP.getString(R.string.diagnose_default_username) : username));
    }

    /**
     * 显示第一项检测的结果
     *
     * @param time      第一项检测结果耗时
     * @param dnsServer 第一项检测的对应的DNS域名解析得到的ip地址
     */
    public void showDnsResult(long time, String dnsServer) {
        mChecking1.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + dnsServer + "）");
        // Each displayed time is the reported time plus a fixed 333 ms; for example, time 120
        // shows "453/ms " followed by the normal label.
        mDnsResult.setText((333L + time) + "/ms " + APP.getString(R.string.diagnose_normal));
        mChecking1.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        mDnsResult.setTextColor(getResources().getColor(R.color.colorOther4));

    }

    /**
     * 第一项检测的错误提示
     *
     * @param time 第一项检测结果耗时
     */
    public void showDnsError(long time) {
        mChecking1.setText(APP.getString(R.string.diagnose_dns_abnormal_tip));
        mChecking1.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        // The shown time is built from mPresenter.getDnsTime() and 333L, not from the time
        // parameter. Both the address label and the result switch to the accent color.
        mDnsResult.setText(mPresenter.getDnsTime() + 333L + "/ms " + APP.getString(R.string.diagnose_abnormal));
        mDnsResult.setTextColor(getResources().getColor(R.color.color_common_text_accent));
    }

    /**
     * 显示第二项检测的结果
     *
     * @param time                        第二项检测结果耗时
     * @param dnsAddress                  第二项检测原始URL域名的ip地址
     * @param isLinkDNSLookUpTaskSuccess  第二项检测原始URL域名的ip地址解析成功
     */
    public void showLinkDnsResult(long time, String dnsAddress, boolean isLinkDNSLookUpTaskSuccess) {
        // On success, only the address label changes; mLinkResult is left for showLinkResponse. On
        // failure, the abnormal time is written here directly.
        if (isLinkDNSLookUpTaskSuccess) {
            mChecking2.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + dnsAddress + "）");
            mChecking2.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            mChecking2.setText(APP.getString(R.string.diagnose_link_abnormal));
            mChecking2.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            mLinkResult.setText((333L + time) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            mLinkResult.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }
    }

    /**
     * 显示第三项检测的结果
     *
     * @param time                      第三项检测结果耗时
     * @param isCDNDNSLookUpTaskSucceed 第三项检测原始URL域名的ip地址解析结果
     * @param responseValid             第三项检测的返回结果是否有效
     */
    public void showCdnResponse(long time, boolean isCDNDNSLookUpTaskSucceed, boolean responseValid) {

        // A valid response marks the row normal in colorOther4, whatever the DNS outcome was.
        if (responseValid) {
            mCdnResult.setText((333L + time) + "/ms " + APP.getString(R.string.diagnose_normal));
            mCdnResult.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            mCdnResult.setText((333L + time) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            mCdnResult.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            // The extra hint appears only when the address resolved but the response was invalid.
            // If the lookup failed, showCdnDnsResult has already put the same
            // diagnose_cdn_abnormal text on the row label, so the hint stays hidden to avoid
            // showing it twice.
            if (isCDNDNSLookUpTaskSucceed) {
                mCdnChecking.setVisibility(View.VISIBLE);
                mCdnChecking.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            } else {
                mCdnChecking.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 显示第二项检测的结果
     *
     * @param time                     第二项检测结果耗时
     * @param isLinkDNSLookupTaskSuccess 第二项检测原始URL域名的ip地址解析结果
     * @param responseVaild            第二项检测的返回结果是否有效
     */
    public void showLinkResponse(long time, boolean isLinkDNSLookupTaskSuccess, boolean responseVaild) {

        // Mirrors showCdnResponse for the link row: a valid response is normal, and an invalid one
        // is marked abnormal in the accent color.
        if (responseVaild) {
            mLinkResult.setText((333L + time) + "/ms " + APP.getString(R.string.diagnose_normal));
            mLinkResult.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            mLinkResult.setText((333L + time) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            mLinkResult.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            // The hint shows diagnose_link_abnormal only when the lookup succeeded; a failed
            // lookup already put that text on mChecking2 in showLinkDnsResult.
            if (isLinkDNSLookupTaskSuccess) {
                mLinkChcking.setVisibility(View.VISIBLE);
                mLinkChcking.setText(APP.getString(R.string.diagnose_link_abnormal));
            } else {
                mLinkChcking.setVisibility(View.GONE);
            }

        }
    }

    /**
     * 显示第三项检测的结果
     *
     * @param time                  第三项检测结果耗时
     * @param isCDNDNSLookUpSuccess 第三项检测是否正确
     */
    public void showCdnDnsResult(long time, String address, boolean isCDNDNSLookUpSuccess) {
        // On success, only the resolved address is shown and the time is left for showCdnResponse.
        // On failure, the row is marked abnormal here with time plus 333, for example 50 shows
        // "383/ms " and the abnormal label.
        if (isCDNDNSLookUpSuccess) {
            mChecking3.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + address + "）");
            mChecking3.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            mChecking3.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            mChecking3.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            mCdnResult.setText((333L + time) + "/ms " + APP.getString(R.string.diagnose_abnormal));
            mCdnResult.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }
    }

    /**
     * 显示检测结果
     *
     * @param isDiagnoseSuccess 是否成功
     */
    public void showDiagnoseResult(boolean isDiagnoseSuccess) {
        if (isDiagnoseSuccess) {
            mResultView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            mResultView.setText(APP.getString(R.string.diagnose_result_normal));
        } else {
            mResultView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            mResultView.setText(APP.getString(R.string.diagnose_result_abnormal));
        }
        // This is the point where the buttons hidden in onActivityCreated become visible again,
        // and the radar switches from spinning to the pass or fail result.
        mSaveTxt.setVisibility(View.VISIBLE);
        mCustomer.setVisibility(View.VISIBLE);
        mShaderRotateView.showResult(isDiagnoseSuccess);
    }

    @Override
    public void onDestroy() {
        // The radar view is released before super.onDestroy. The null check covers a fragment
        // destroyed before its view was ever inflated.
        if (mShaderRotateView != null) {
            mShaderRotateView.release();
        }
        super.onDestroy();
    }

    /**
     * Counts rapid taps on the OS version text for the developer-mode switch below.
     */
    private int clickCount = 0;             //两次点击间隔超过1秒清零
    private long lastClickTime = 0;         //上一次点击的时间
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_net_error) {// 重试按钮
            mPresenter.jumpToNetSetting();

        } else if (id == R.id.diagnose_tv_screenshot) {// 生成截图
            // 防止3秒内重复点击保存截图
            if (System.currentTimeMillis() - lastScreenshotTime > 3000) {
                lastScreenshotTime = System.currentTimeMillis();
                mPresenter.saveDiagnoseScreenshot(mScrollView);
            }
        } else if (id == R.id.diagnose_tv_customer) {// 联系客服
            // The support number from resources opens in the dialer without placing a call. Any
            // exception while starting it, such as no app handling ACTION_DIAL, shows the
            // telphone_null toast instead.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                String tel = APP.getString(R.string.about_telphone);
                intent.setData(Uri.parse("tel:" + tel));
                startActivity(intent);
                // The slide transition is applied only while the fragment is attached to an
                // activity.
                if (getActivity() != null) {
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
            } catch (Exception ex) {
                APP.showToast(R.string.telphone_null);
            }
        } else if (id == R.id.diagnose_tv_phone_os) {
            // The very first tap (lastClickTime 0) counts as 1. A gap over one second resets the
            // count to 0 rather than 1, so the tap after a pause is not counted.
            if (lastClickTime != 0 && Math.abs(System.currentTimeMillis() - lastClickTime) > 1 * 1000) {
                clickCount = 0;
            } else {
                clickCount ++;
            }
            lastClickTime = System.currentTimeMillis();

            // Fifty-one counted taps, each within one second of the previous one, enable developer
            // mode. Every further quick tap keeps it on and shows the toast again.
            if (clickCount > 50) {
                AppSettings.developerMode = true;
                APP.showToast("ok");
            }
        }
    }

}
