/*
 * Lets a user pick which server environment and topic the app uses, then save or clear that choice
 * through DgConfigPresenter. After inflation the views are filled from the presenter's fields.
 * Radio changes write urlType and topic straight back into the presenter, and the commit button
 * hands the four text inputs to saveConfig before closing the screen. The extra inputs stay hidden
 * until the tip view is tapped, and that expanded state decides whether the custom host row can
 * appear.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.AppSettings;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DgConfigPresenter;

public class DgConfigFragment extends BaseFragment<DgConfigPresenter> implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private View commitButton;
    private View resetButton;
    private TextView urlTypeText;
    private TextView phpBaseText;
    private TextView infoText;

    private RadioButton huiduRadio;
    private RadioButton simulateRadio;
    private RadioButton formalRadio;

    private View more_config_tip;


    private View simulate_config_layout;
    private EditText simulate_config_edit;

    private View channel_config_layout;
    private EditText channel_config_edit;

    private View inner_version_config_layout;
    private EditText inner_version_edit;

    private View customHostLayout;
    private EditText customHostEdit;

    private View topicLayout;
    private RadioButton debugTopic;
    private RadioButton formalTopic;

    /**
     * The presenter is created in the constructor, so mPresenter is already set before any
     * lifecycle callback reads its fields.
     */
    public DgConfigFragment() {
        DgConfigPresenter presenter = new DgConfigPresenter(this);
        setPresenter(presenter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_dgconfig, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        updateViews();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("DG环境配置");
    }

    private void initViews() {
        urlTypeText = (TextView) findViewById(R.id.current_urltype);

        phpBaseText = (TextView) findViewById(R.id.current_php_base);
        // setFlags replaces the paint's whole flag set, so this text is drawn with dithering only,
        // and any other flags the TextView had, such as anti-aliasing, are dropped.
        phpBaseText.getPaint().setFlags(Paint.DITHER_FLAG);

        infoText = (TextView) findViewById(R.id.current_info);

        more_config_tip = findViewById(R.id.more_config_tip);

        resetButton = findViewById(R.id.reset_commit);

        commitButton = findViewById(R.id.dg_commit);
        commitButton.setOnClickListener(this);
        more_config_tip.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        RadioGroup switch_group = (RadioGroup) findViewById(R.id.switch_group);
        huiduRadio = (RadioButton) findViewById(R.id.switch_huidu);
        simulateRadio = (RadioButton) findViewById(R.id.switch_simulate);
        formalRadio = (RadioButton) findViewById(R.id.switch_formal);
        // Both radio groups use this fragment as their listener, and onCheckedChanged tells them
        // apart by the checked button's id.
        switch_group.setOnCheckedChangeListener(this);

        simulate_config_layout = findViewById(R.id.simulate_confiture_layout);
        simulate_config_edit = (EditText) findViewById(R.id.simulate_configure_edit);

        channel_config_layout = findViewById(R.id.channel_confiture);
        channel_config_edit = (EditText) findViewById(R.id.channnel_configure_edit);

        inner_version_config_layout = findViewById(R.id.inner_version_config);
        inner_version_edit = (EditText) findViewById(R.id.inner_version_edit);
        customHostLayout = findViewById(R.id.custom_host);
        customHostEdit = (EditText) findViewById(R.id.custom_host_edit);
        topicLayout = findViewById(R.id.check_topic_layout);
        debugTopic = (RadioButton) findViewById(R.id.check_topic_debug);
        formalTopic = (RadioButton) findViewById(R.id.check_topic_fomal);
        RadioGroup topicGroun=(RadioGroup)findViewById(R.id.check_topic_group);
        topicGroun.setOnCheckedChangeListener(this);
    }

    /**
     * Must run after initViews. setChecked on a button inside a listening RadioGroup fires
     * onCheckedChanged, so restoring urlType 2 here also reveals the simulate input row. A urlType
     * outside 1 to 3 checks no button, and a topicType other than 1 or 3 leaves both topic buttons
     * unchecked.
     */
    private void updateViews() {
        // With no base URL the row is hidden rather than shown empty.
        if (TextUtils.isEmpty(mPresenter.baseUrl))
            phpBaseText.setVisibility(View.GONE);
        else
            phpBaseText.setText(mPresenter.baseUrl);

        infoText.setText("渠道：" + mPresenter.deviceId + "，内部版本号：" + mPresenter.appVersion);

        String urlType = mPresenter.urlTypeNames.get(mPresenter.urlType);
        switch (mPresenter.urlType) {
            case 1:
                huiduRadio.setChecked(true);
                break;
            case 2:
                simulateRadio.setChecked(true);
                // Only the type 2 environment appends the presenter's configure value to the
                // label, giving for example the type name followed by the channel number text.
                urlType = urlType + "，通道号：" + mPresenter.configure;
                break;
            case 3:
                formalRadio.setChecked(true);
                break;
        }

        urlTypeText.setText(urlType);
        switch (AppSettings.topicType){
            case 1:
                debugTopic.setChecked(true);
                break;
            case 3:
                formalTopic.setChecked(true);
                break;
        }
    }

    /**
     * Each change is written into the presenter right away, but it is only persisted when the
     * commit button calls saveConfig.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.switch_huidu:
                mPresenter.urlType = 1;
                simulate_config_layout.setVisibility(View.GONE);
                // The custom host row is shown only once the extra options are expanded, which is
                // when the tip view is GONE.
                if (more_config_tip.getVisibility() == View.GONE)
                    customHostLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.switch_simulate:
                mPresenter.urlType = 2;
                simulate_config_layout.setVisibility(View.VISIBLE);
                if (more_config_tip.getVisibility() == View.GONE)
                    customHostLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.switch_formal:
                mPresenter.urlType = 3;
                simulate_config_layout.setVisibility(View.GONE);
                // Type 3 hides the custom host row whether or not the extra options are expanded.
                customHostLayout.setVisibility(View.GONE);
                break;
            case R.id.check_topic_debug:
                mPresenter.topic=1;
                break;
            case R.id.check_topic_fomal:
                mPresenter.topic=3;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // All four inputs are read even when their rows are hidden, so a hidden field still sends
        // whatever text it holds.
        if (v == commitButton) {
            mPresenter.saveConfig(simulate_config_edit.getText().toString(),
                    channel_config_edit.getText().toString(),
                    inner_version_edit.getText().toString(),
                    customHostEdit.getText().toString());
            finish();
        } else if (v == resetButton) {
            // Reset clears the saved config through the presenter and closes without reading any
            // input.
            mPresenter.clearConfig();
            finish();
        } else if (v == more_config_tip) {
            // Expanding works one way only: the tip is hidden and nothing in this fragment shows
            // it again. The extra rows and the custom host row all become visible together.
            more_config_tip.setVisibility(View.GONE);
            channel_config_layout.setVisibility(View.VISIBLE);
            inner_version_config_layout.setVisibility(View.VISIBLE);
            customHostLayout.setVisibility(View.VISIBLE);
            topicLayout.setVisibility(View.VISIBLE);
        }
    }
}
