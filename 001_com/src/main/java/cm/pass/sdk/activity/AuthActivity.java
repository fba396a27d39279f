/*
 * Runs a login screen that either asks PassAuthManager for authorization or, when the launching
 * intent already carries an access token, hands that token back after a delay. onCreate reads the
 * intent extras, builds the views and schedules startLogin. The request's answer comes back
 * through loginCallback, which may start a second request answered by accountCallback. Each exit
 * path reports a JSON result to the manager's registered auth listener and runs finishAuth.
 * finishAuth sets the shared finished flag and cancels the pending timeoutTask.
 */
package cm.pass.sdk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cm.pass.sdk.auth.WaitingBar;
import cm.pass.sdk.auth.PassAuthManager;
import cm.pass.sdk.auth.PassAuthListener;
import cm.pass.sdk.auth.ResultJson;
import cm.pass.sdk.utils.LoginUtil;
import cm.pass.sdk.utils.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends Activity implements View.OnClickListener {

	private String appId;
	private String appKey;
	private String loginType;
	private String accessToken;
	private String uniqueId;
	private String account;
	private String passId;

	private ImageView backButton;
	private TextView appNameView;
	private TextView switchAccountView;
	private LinearLayout loginButton;
	private TextView accountInfoView;
	private TextView loginText;

	private LinearLayout loginHead;

	private Animation shakeAnimation;
	private WaitingBar waitingBar;
	private PassAuthManager authManager;
	private Handler handler = new Handler();
	/**
	 * Set by finishAuth and by the switch-account click, and cleared by startLogin. While it is
	 * true, loginCallback drops late results, so a request the user abandoned cannot close or
	 * redirect the screen.
	 */
	private boolean finished = false;
	/**
	 * Holds the last result that loginCallback accepted; within this class it is only read back
	 * inside that same callback.
	 */
	private JSONObject result = null;

	PassAuthListener loginCallback = new PassAuthListener() {
		@Override
		public void onResult(final JSONObject result) {
			if (!finished) {
				AuthActivity.this.result = result;
				try {
					String resultcode = AuthActivity.this.result
							.getString("resultcode");
					if ("000".equals(resultcode) || "102101".equals(resultcode)) {// 验证成功或者超时，关闭登录页面
						// Both codes are forwarded unchanged to the app's listener. The finish is
						// posted to handler so it runs on the thread that created the activity,
						// not on whatever thread delivers this callback.
						authManager.getAuthListener().onResult(result);
						handler.post(new Runnable() {
							@Override
							public void run() {
								finishAuth();
							}
						});
					} else {// 验证失败，显示切换账号页面
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Any other code starts a second request with the fixed arguments
								// "5" and "1". Its answer arrives in accountCallback, which
								// forwards it and closes the screen.
								authManager.requestAuth(AuthActivity.this, appId,
										appKey, "5", "1", accountCallback);
							}
						});

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	};

	PassAuthListener accountCallback = new PassAuthListener() {
		@Override
		public void onResult(JSONObject result) {
			// Unlike loginCallback, this does not check finished, so a result that arrives after
			// the switch-account click is still forwarded.
			authManager.getAuthListener().onResult(result);
			handler.post(new Runnable() {
				@Override
				public void run() {
					finishAuth();
				}
			});
		}
	};

	Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			// Runs 3 s after startLogin when the intent supplied a token. It reports code "000"
			// with the stored accessToken, uniqueId and passId, using empty strings for the other
			// two fields, then closes the screen.
			authManager.getAuthListener().onResult(
					ResultJson
							.build("000", accessToken,
									uniqueId, "", "", passId));
			finishAuth();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayoutId(this, "umc_login"));

		// These extras are read once. loginType is replaced by LoginUtil's value each time
		// startLogin runs.
		loginType = getIntent().getStringExtra("loginType");
		appId = getIntent().getStringExtra("appId");
		appKey = getIntent().getStringExtra("appKey");
		accessToken = getIntent().getStringExtra("accessToken");
		uniqueId = getIntent().getStringExtra("uniqueid");
		account = getIntent().getStringExtra("account");
		passId = getIntent().getStringExtra("passId");

		initViews();

		// authManager must be assigned before the delayed startLogin and before any click handler
		// runs, since all of them call through it; the 100 ms post runs only after this line.
		authManager = PassAuthManager.getInstance(this);

		// 延时100毫秒执行验证
		handler.postDelayed(new Runnable() {
			public void run() {
				startLogin();
			}
		}, 100);

	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		// The view shifts 10 px horizontally over 600 ms, and CycleInterpolator(1000) makes that
		// shift oscillate 1000 times within the duration.
		shakeAnimation = new TranslateAnimation(0, 10, 0, 0);
		shakeAnimation.setDuration(600);
		CycleInterpolator interpolator = new CycleInterpolator(1000);
		shakeAnimation.setInterpolator(interpolator);

		this.loginHead = ((LinearLayout) findViewById(ResourceHelper.getId(this,
				"umc_login_head")));
		this.backButton = ((ImageView) findViewById(ResourceHelper.getId(this,
				"umc_back_bt")));
		this.backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The back arrow closes first and reports afterwards, the reverse order of
				// onBackPressed; both send the same code "102121".
				finishAuth();
				authManager.getAuthListener().onResult(
						ResultJson.build("102121", "", "", "",
								"auth_code", ""));
			}
		});

		appNameView = ((TextView) findViewById(ResourceHelper.getId(this,
				"umc_app_name")));
		appNameView.setText(ResourceHelper.getAppInfo(this).getAppName());
		switchAccountView = ((TextView) findViewById(ResourceHelper.getId(this,
				"umc_auth_account")));
		switchAccountView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This new request is answered through accountCallback. Setting finished makes
				// loginCallback ignore the answer to any request already in flight, and removing
				// timeoutTask stops the stored-token report.
				authManager.requestAuth(AuthActivity.this, appId, appKey, "5", "0",
						accountCallback);
				finished = true;
				handler.removeCallbacks(timeoutTask);
			}
		});
		loginButton = (LinearLayout) findViewById(ResourceHelper.getId(this,
				"umc_login_bt"));
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLogin();
			}
		});
		accountInfoView = ((TextView) findViewById(ResourceHelper.getId(this,
				"umc_account_info")));
		accountInfoView.setText(account);
		loginText = ((TextView) findViewById(ResourceHelper.getId(this,
				"umc_login_text")));
		waitingBar = ((WaitingBar) findViewById(ResourceHelper.getId(this,
				"umc_waitbar")));

		LinearLayout ll = new LinearLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);

		ll.setBackgroundColor(Color.parseColor("#b0000000"));

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);

		TextView textView = new TextView(this);
		textView.setLayoutParams(params);
		textView.setText("正在获取权限登录...");
		textView.setTextColor(Color.parseColor("#ffffff"));
		textView.setTextSize(22, 2f);

		ProgressBar progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyle);
		progressBar.setLayoutParams(params);
		progressBar.setIndeterminate(false);
		container.addView(progressBar);
		container.addView(textView);

		ll.addView(container, params);
	}

	/**
	 * 验证登录
	 */
	private void startLogin() {
		// Also wired to loginButton, so it can run more than once. Each run disables the button,
		// restarts the waiting bar and clears finished so the new result is accepted.
		loginType = LoginUtil.getLoginType(this);
		loginText.setText("正在自动登录");
		waitingBar.setVisibility(View.VISIBLE);
		waitingBar.start();
		loginButton.setClickable(false);

		finished = false;
		// accessToken为空时走授权登录流程；否则延时3秒后返回已有的授权结果
		if ((accessToken == null) || ("".equals(accessToken))) {
			if (loginType.equals("3")) {
				authManager.requestAuth(this, appId, appKey, loginType, "0",
						loginCallback);
			} else {
				authManager.requestAuth(this, appId, appKey, loginType, "0",
						loginCallback);
			}
		} else {
			handler.postDelayed(timeoutTask, 3000);
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onBackPressed() {
		// Reports before finishing. finishAuth then cancels timeoutTask, so a pending stored-token
		// report is not sent after this one.
		authManager.getAuthListener().onResult(
				ResultJson.build("102121", "", "", "",
						"auth_code", ""));
		finishAuth();
	}

	/**
	 * 结束授权登录流程
	 */
	private void finishAuth() {
		// Setting finished and removing timeoutTask before finish() keeps loginCallback and the 3
		// s task from reporting a second result.
		finished = true;
		handler.removeCallbacks(timeoutTask);
		finish();
	}

}
