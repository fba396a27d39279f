/*
 * Connects the message-notification fragment to PrivacyModel. The model is built in the
 * constructor around this presenter, and the current privacy settings are requested once the
 * fragment's view exists. Updates coming from the UI are forwarded unchanged to the model.
 */
package presenter;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.setting.ui.FragmentMessageNotification;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import privacy.PrivacyModel;

public class PrivacyPresenter extends FragmentPresenter<FragmentMessageNotification> {

    private PrivacyModel model;


    public PrivacyPresenter(FragmentMessageNotification view) {
        super(view);
        model = new PrivacyModel(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading waits until the view is created, so the model's callbacks have a view to update.
        model.loadPrivacy();
    }


    public void updatePrivacy(int kinds, final String status) {
        model.updatePrivacy(kinds, status);
    }


}
