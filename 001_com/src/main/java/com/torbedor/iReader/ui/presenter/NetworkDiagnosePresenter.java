/*
 * Runs a network diagnosis for NetworkDiagnoseFragment: a DNS-server check, two DNS lookups and
 * two HTTP fetches, queued in one DiagnoseTaskQueue and reported to the view as each one finishes.
 * Task callbacks post view updates through APP.getCurrHandler and check that the view is still
 * attached. Three shared flags tie the results together. dnsServerOk lets the API-host lookup fill
 * the DNS row, a failed lookup cancels and dequeues its HTTP task, and allSuccess, cleared by
 * lookup and HTTP failures, feeds the summary shown when the queue finishes. startDiagnose must be
 * called to begin; onDestroyView cancels the lookups and fetches.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ScrollView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.networkDiagnose.item.DNSDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.networkDiagnose.item.HttpDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.task.DiagnoseAsyncTask;
import com.torbedor.iReader.networkDiagnose.task.DiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.DiagnoseTaskQueue;
import com.torbedor.iReader.networkDiagnose.task.DnsDiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.DnsServerTask;
import com.torbedor.iReader.networkDiagnose.task.HttpDiagnoseTask;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.ScreenshotUtil;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;

public class NetworkDiagnosePresenter extends FragmentPresenter<NetworkDiagnoseFragment> {
    public static final int DEFAULT_INTERVAL = 1 * 1000;

    /**
     * Cleared by failed DNS lookups and by failed, null or non-ok HTTP fetches; read when the
     * queue finishes.
     */
    private boolean allSuccess = true;
    /**
     * False when the DNS-server task fails or returns null; the API-host DNS lookup then fills the
     * DNS row itself.
     */
    private boolean dnsServerOk = true;
    /**
     * Set when the queue reports that all tasks are finished; isFinished exposes it.
     */
    private boolean allDone;
    /**
     * Created on the first run and reused by later calls to startDiagnose.
     */
    private DiagnoseTaskQueue dnsTaskGroup;

    private DnsDiagnoseTask dnsAhTask;//接口服务的dns信息
    private DnsDiagnoseTask dnsBookTask;//cdn的dns信息
    private DnsServerTask dnsServerTask;//dns server


    private HttpDiagnoseTask httpAhTask;//接口服务的链路
    private HttpDiagnoseTask httpBookTask;//cdn服务链路

    /**
     * Taken from the DNS-server result or its failure; it is also shown with the API-host address
     * when the server check failed.
     */
    private long dnsTime = 0;//dns解析时间

    public long getDnsTime() {
        return dnsTime;
    }

    public boolean isFinished() {
        return allDone;
    }

    public NetworkDiagnosePresenter(NetworkDiagnoseFragment view) {
        super(view);
    }

    public void startDiagnose() {
        // Flags are reset first so a repeated run does not inherit results from the previous one.
        allSuccess = true;
        dnsServerOk = true;
        allDone = false;
        // All five tasks are built before the queue starts, since the DNS failure handlers reach
        // the HTTP tasks through these fields.
        initDnsServerTask();
        initAhDnsTask();
        initBookDnsTask();
        initAhHttpTask();
        initBookHttpTask();
        if (dnsTaskGroup == null) {
            dnsTaskGroup = new DiagnoseTaskQueue();
        }
        // Adds the five tasks in this order and starts the queue; AllTasksListener publishes the
        // summary.
        dnsTaskGroup.setOnAllFinishedListener(new AllTasksListener()).addTask(dnsServerTask).addTask(dnsAhTask).addTask(dnsBookTask).addTask(httpAhTask).addTask(httpBookTask).start();
    }


    private void initDnsServerTask() {
        dnsServerTask = new DnsServerTask(new DiagnoseTask.Callback<DNSServerResult>() {
            @Override
            public void onSuccess(final DNSServerResult t) {
                if (t != null) {
                    // On success dnsTime is set inside the posted runnable, while a failure sets
                    // it directly in the callback.
                    dnsServerOk = true;
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            dnsTime = t.getTime();
                            if (isViewAttached()) {
                                getView().showDnsResult(dnsTime, t.getDnsServer());
                            }
                        }
                    });
                } else {
                    // A null result counts as a server failure, but allSuccess is left unchanged.
                    dnsServerOk = false;
                }
            }

            @Override
            public void onFailure(DiagnoseException e) {
                dnsServerOk = false;
                dnsTime = e.getTime();
            }
        });
    }

    private void initAhDnsTask() {
        dnsAhTask = new DnsDiagnoseTask(new DiagnoseTask.Callback<DNSDiagnoseResult>() {
            @Override
            public void onSuccess(final DNSDiagnoseResult t) {
                if (t != null) {
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                // When the server check failed, this lookup's address and the
                                // stored dnsTime fill the DNS row.
                                if (!dnsServerOk) {
                                    getView().showDnsResult(dnsTime, t.getAddress());
                                }
                                getView().showLinkDnsResult(t.getTime(), t.getAddress(), true);
                            }
                        }
                    });

                }
            }

            @Override
            public void onFailure(final DiagnoseException e) {
                allSuccess = false;
                // A failed lookup cancels the HTTP task for the API URL and removes it from the
                // queue.
                httpAhTask.cancel();//cancel http task
                dnsTaskGroup.removeTask(httpAhTask);//unregister a task
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (!dnsServerOk) {
                                getView().showDnsError(e.getTime());
                            }
                            getView().showLinkDnsResult(e.getTime(), null, false);
                        }
                    }
                });
            }
        }, Uri.parse(URL.URL_BASE_PHP).getHost());
    }


    private void initBookDnsTask() {
        dnsBookTask = new DnsDiagnoseTask(new DiagnoseTask.Callback<DNSDiagnoseResult>() {
            @Override
            public void onSuccess(final DNSDiagnoseResult t) {
                if (t != null) {
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                getView().showCdnDnsResult(t.getTime(), t.getAddress(), true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final DiagnoseException e) {
                allSuccess = false;
                // A failed lookup cancels the HTTP task for network.txt and removes it from the
                // queue.
                httpBookTask.cancel();//cancel http task
                dnsTaskGroup.removeTask(httpBookTask);//unregister a task
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().showCdnDnsResult(e.getTime(), null, false);
                        }
                    }
                });
            }
        }, Uri.parse(URL.URL_BASE_PHP).getHost());
    }

    private void initAhHttpTask() {
        httpAhTask = new HttpDiagnoseTask(new DiagnoseTask.Callback<HttpDiagnoseResult>() {
            @Override
            public void onSuccess(final HttpDiagnoseResult t) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (t != null) {
                                String response = t.getResponse();
                                // Success needs a non-empty body equal to ok after trimming, so
                                // "ok\n" passes and any other body fails. This task's row is drawn
                                // with showCdnDnsResult and the address from dnsAhTask.
                                if (!TextUtils.isEmpty(response) && TextUtils.equals(response.trim(), "ok")) {
                                    getView().showCdnDnsResult(t.getTime(), dnsAhTask.getAddress(), true);
                                } else {
                                    allSuccess = false;
                                    getView().showCdnDnsResult(t.getTime(), dnsAhTask.getAddress(), false);
                                }
                            } else {
                                allSuccess = false;
                                // With no result the time shown is 0.
                                getView().showCdnDnsResult(0, dnsAhTask.getAddress(), false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(final DiagnoseException e) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        allSuccess = false;
                        if (isViewAttached()) {
                            getView().showCdnDnsResult(e.getTime(), dnsAhTask.getAddress(), false);
                        }
                    }
                });
            }
        }, URL.URL_BASE_PHP + "/network.html");
    }

    private void initBookHttpTask() {
        httpBookTask = new HttpDiagnoseTask(new DiagnoseTask.Callback<HttpDiagnoseResult>() {
            @Override
            public void onSuccess(final HttpDiagnoseResult t) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (t != null) {
                                String response = t.getResponse();
                                // Same ok test as the API fetch; this task reports through
                                // showLinkDnsResult with the address from dnsBookTask.
                                if (!TextUtils.isEmpty(response) && TextUtils.equals(response.trim(), "ok")) {
                                    getView().showLinkDnsResult(t.getTime(), dnsBookTask.getAddress(), true);
                                } else {
                                    allSuccess = false;
                                    getView().showLinkDnsResult(t.getTime(), dnsBookTask.getAddress(), false);
                                }
                            } else {
                                allSuccess = false;
                                getView().showLinkDnsResult(0, dnsBookTask.getAddress(), false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(final DiagnoseException e) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            allSuccess = false;
                            getView().showLinkDnsResult(e.getTime(), dnsBookTask.getAddress(), false);
                        }
                    }
                });
            }
        }, URL.URL_BASE_PHP + "/network.txt");
    }

    public void jumpToNetSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            // NEW_TASK opens the system settings screen in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getView().startActivity(intent);
        } catch (Exception e) {
            LOG.e("jumpToNetSetting fail::", e);
        }
        // The activity is finished whether or not the settings screen opened.
        getView().getActivity().finish();
    }


    public void saveDiagnoseScreenshot(final ScrollView scrollView) {
        new DiagnoseAsyncTask() {

            Bitmap screenshot;

            @Override
            protected void onResult(Object o, Exception e1) throws Exception {
                // Casts the save result to Boolean; the exception is passed along, but the toast
                // depends only on the result.
                showSaveResult((Boolean) o, e1);
            }

            @Override
            protected Object doInBackground() throws Exception {
                return saveScreenshot();
            }

            @Override
            protected void onPreExecute() throws Exception {
                // The view bitmap is captured in onPreExecute, before doInBackground saves it, so
                // the save step never touches the view.
                screenshot = BitmapUtil.getViewBitmap(scrollView);
            }

            protected Boolean saveScreenshot() throws Exception {
                // Saves the captured bitmap using the application context.
                return ScreenshotUtil.saveBitmap(APP.getAppContext(), screenshot);
            }

            protected void showSaveResult(Boolean result, Exception e) throws Exception {
                // A null result counts as failure and shows the failure toast.
                if (Boolean.TRUE.equals(result)) {
                    APP.showToast(APP.getString(R.string.diagnose_save_success));
                } else {
                    APP.showToast(APP.getString(R.string.diagnose_save_fail));
                }
            }


        }.execute();
    }

    @Override
    public void onDestroyView() {
        // Cancels the two DNS lookups and the two HTTP fetches; the null checks cover a view
        // destroyed before startDiagnose ever ran.
        super.onDestroyView();
        if (dnsAhTask != null) {
            dnsAhTask.cancel();
        }
        if (dnsBookTask != null) {
            dnsBookTask.cancel();
        }
        if (httpAhTask != null) {
            httpAhTask.cancel();
        }
        if (httpBookTask != null) {
            httpBookTask.cancel();
        }
    }

    private class AllTasksListener implements DiagnoseTaskQueue.OnAllFinishedListener {
        @Override
        public void onAllFinished() {
            // allDone is set at once in the callback, while the summary update is posted to the
            // handler.
            allDone = true;
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        // Shows the overall outcome taken from allSuccess.
                        getView().showDiagnoseResult(allSuccess);
                    }
                }
            });
        }
    }
}
