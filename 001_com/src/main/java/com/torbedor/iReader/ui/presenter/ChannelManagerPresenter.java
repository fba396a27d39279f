/*
 * Presenter for the channel manager fragment. Its only behavior is logging a "show" event for the
 * all-channel page once the view exists; onCreate and onResume just call super.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;

public class ChannelManagerPresenter extends FragmentPresenter<ChannelManagerFragment> {

    public ChannelManagerPresenter(ChannelManagerFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Runs after super.onViewCreated, so the event is sent each time the view is created.
        EventMapData data = new EventMapData();
        data.page_type = "all_channel";
        data.cli_res_type = "show";
        Util.showEvent(data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
