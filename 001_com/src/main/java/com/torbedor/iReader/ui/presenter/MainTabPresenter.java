/*
 * Keeps the main tab fragment in step with account changes and loads the search keywords. onCreate
 * registers an account callback that, after a switch, posts a red-point refresh to the current
 * handler. loadSearchKeys fetches keywords once into the process-wide APP.mSearchKeys, then
 * refreshes the book library view.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainTabPresenter extends FragmentPresenter<MainTabFragment> {

    public MainTabPresenter(MainTabFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account.getInstance().addAccountChangeCallback(accountChangeCallback);
    }

    /**
     * Reacts only after a change. The post moves the refresh onto the handler's thread, and
     * attachment is checked again when it runs.
     */
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            if (isViewAttached()) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().refreshRedPoint();
                        }

                    }
                });
            }
            return false;
        }
    };

    /**
     * Requests only while APP.mSearchKeys is null, so a filled list, even an empty one, stops
     * later requests.
     */
    public void loadSearchKeys() {
        if (APP.mSearchKeys == null) {
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase client, int type, Object object) {

                    switch (type) {
                        // response data received
                        case 5:
                            if (object != null && object instanceof String) {
                                try {
                                    // If the response has no body, optJSONArray throws before the
                                    // list is created. The catch swallows the error and the cache
                                    // stays null, so the next call retries.
                                    JSONObject jsonObject = new JSONObject((String) object);
                                    JSONObject jsonBody = jsonObject.optJSONObject("body");
                                    JSONArray jsonArr = jsonBody.optJSONArray("keywords");

                                    // The cached list is replaced, not merged. Blank entries are
                                    // skipped, so keywords ["a","","b"] give [a, b].
                                    APP.mSearchKeys = new ArrayList<String>();
                                    if (jsonArr != null && jsonArr.length() > 0) {
                                        for (int i = 0; i < jsonArr.length(); i++) {
                                            String text = jsonArr.optString(i);
                                            if (!TextUtils.isEmpty(text)) {
                                                APP.mSearchKeys.add(text);
                                            }
                                        }
                                    }
                                    getView().refreshBookLibrary();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });

            httpChannel.get2(URL.appendURLParam(URL.URL_GET_SEARCH_KEYS));
        }
    }


}
