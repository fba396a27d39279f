/*
 * Shows scanned text that the capture screen could not route, taken from the "content" intent
 * extra, under a fixed title. Both the back area and the scan button just finish, and resources
 * come from the application instance as in CaptureActivity.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdplatform.barcode.widget.TitleTextView;

public class ResultActivity extends ActivityBase {

    private TitleTextView titleView;
    private LinearLayout leftBackLayout;
    private LinearLayout rightLayout;
    private TextView contentView;
    private Button scanButton;
    private String content;


    // 创建
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_result_act);

        initViews();
        initListeners();
    }

    // 初始化界面组件
    private void initViews() {
        leftBackLayout=(LinearLayout) findViewById(R.id.public_top_left);
        rightLayout=(LinearLayout) findViewById(R.id.public_top_right);
        titleView =(TitleTextView) findViewById(R.id.public_top_text_Id);
        contentView =(TextView) findViewById(R.id.tv_qr_content);
        scanButton=(Button)findViewById(R.id.btnScan);
        Intent intent = getIntent();
        if (intent!=null) {
            // A missing intent or extra leaves content null; TextView shows null as empty text.
            content=intent.getStringExtra("content");
        }
        contentView.setText(content);
        titleView.setText(APP.getString(R.string.barcode_title_text));
        // The right header area is hidden because this screen has no action for it.
        rightLayout.setVisibility(View.INVISIBLE);

    }

    // 初始化监听器
    private void initListeners() {
        leftBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Finishing returns to the previous screen; if that is the capture screen, its onResume
        // restarts the preview so the user can scan again.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    public Resources getResources(){
        return IreaderApplication.getInstance().getResources();
    }
}
