/*
 * Registration screen that takes a user id and password, builds an email from the id, checks the
 * input, and posts it to a remote endpoint on a worker thread. The worker reports the outcome to a
 * main-thread Handler as message code 1, -1 or -2, sharing the server's failure text through the
 * field desc. On success the Handler stores the credentials in the "UID" preferences and opens
 * MainActivity. Both the return button and the back key go to LoginActivity instead.
 */
package com.obvotix.ble.mydo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvotix.ble.mydo.utils.DialogCreator;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

//注册
public class ResActivity extends Activity implements View.OnClickListener {
	private Button mRegistBtnOnlogin;
	private EditText mUserId, mPassword;
	private Dialog dialog;
	// 设置标志
	private static final String SET_UID = "UID";

	// 系统类型
	private static final String SYSTEM_TYPE = "android";
	/**
	 * Built on the main thread, so handleMessage runs there and can touch views: 1 means success,
	 * -2 a server-reported failure with text, and -1 any other failure.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() { 
		public void handleMessage(Message msg) { 
			switch (msg.what) {
			case -2:
				// desc is assigned by the worker just before it sends -2, so it holds the server's
				// "desc" field here.
				Toast.makeText(ResActivity.this, getString(R.string.str_zcsb) + desc, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				break;
			case -1:
				Toast.makeText(ResActivity.this, getString(R.string.str_zcsbtag), Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				break;
			case 1:
				// The values are read back from the input fields at this moment; IDNO and NUM are
				// both set to 1.
				SharedPreferences settings = ResActivity.this.getSharedPreferences(
						SET_UID, MODE_PRIVATE);
				// 存贮设置
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("UID", getUserId_2());
				editor.putString("PASS", getPassword());
				editor.putString("EMAIL", getEmail());
				editor.putInt("IDNO", 1);
				editor.putInt("NUM", 1);
				// commit writes synchronously, so the stored values exist before MainActivity
				// starts.
				editor.commit();
				
				dialog.dismiss();
				Toast.makeText(ResActivity.this, getString(R.string.str_zccg), Toast.LENGTH_SHORT).show();
				// 跳转
				Intent intent = new Intent(ResActivity.this,
						MainActivity.class);
				ResActivity.this.startActivity(intent);
				ResActivity.this.finish();

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		setContentView(R.layout.activity_res);

		mUserId = (EditText) findViewById(R.id.Reg_username);
		mPassword = (EditText) findViewById(R.id.Reg_password);
		mRegistBtnOnlogin = (Button) findViewById(R.id.Reg_btn);
		mRegistBtnOnlogin.setOnClickListener(this);
		findViewById(R.id.Reg_return_btn).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sends the user back to LoginActivity and finishes this screen before the default back
	 * handling runs.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, LoginActivity.class);
		this.startActivity(intent);
		finish();
		super.onBackPressed();
	};

	@Override
	public void onClick(View v) {


		switch(v.getId()){
		case R.id.Reg_return_btn:
			Intent intent = new Intent(this, LoginActivity.class);
			this.startActivity(intent);
			finish();
			break;

		case R.id.Reg_btn:
			// The keyboard is hidden only when the window's soft-input mode is not STATE_HIDDEN
			// and some view holds focus, since getCurrentFocus() can be null.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
				if (getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			final String userId = getUserId_2();
			final String password = getPassword();
			final String email = getEmail();

			// Only the first failing check shows a toast, in this order: empty id, empty password,
			// empty email, then password length.
			if (userId.equals("")) {
				userNameError(this);
			}
			else if (password.equals("")) {
				passwordError(this);
			}

			else if (email.equals("")) {
				emailError(this);
			}
			else if (password.length() > 12 || password.length() < 6) {
				passwordLengthError(this);
			}
			else {
				// Every Handler case dismisses this dialog, so it must be created before the
				// worker can post a result.
				dialog = DialogCreator.createLoadingDialog(ResActivity.this, getString(R.string.registering_hint));
				dialog.show();
				// The request runs on its own thread because the call below blocks until the
				// response body is read.
				new Thread(new Runnable(){
					public void run(){
						try{
							String querystrUrl = "https://app.example/mobile_app/reg.php";

							// Sends uid, the derived email, password and type "android" as POST
							// parameters, then reads the whole body as a string.
							String response = OkHttpUtils.post().url(querystrUrl).addParams("uid", userId).addParams("email", email)
									.addParams("password", password).addParams("type", SYSTEM_TYPE).build().execute().body().string();
							if (response.length()>0){
								JSONObject ResJson = new JSONObject(response);
								// getString throws if "ret" is missing, which the catch below
								// turns into -1; "1" succeeds, "0" fails with text, and any other
								// value fails without text.
								String strRet = ResJson.getString("ret");
								if (strRet.equals("1")) { // 注册成功，处理结果
									Message msg = new Message();
									msg.what = 1;// 正确
									handler.sendMessage(msg);
								}
								else if(strRet.equals("0")){//注册失败
									desc = ResJson.getString("desc");

									Message msg = new Message();
									msg.what = -2;
									handler.sendMessage(msg);
								}
								else {// 注册失败
									Message msg = new Message();
									msg.what = -1;
									handler.sendMessage(msg);
								}
							}
							else{
								Message msg = new Message();
								msg.what = -1;
								handler.sendMessage(msg);
							}
						}catch(Exception e){
							e.printStackTrace();

							Message msg = new Message();
							msg.what = -1;
							handler.sendMessage(msg);
						}

					}
				}).start();

			}
			break;
		}
	}

	/**
	 * Trimmed, so input made only of spaces counts as empty in the checks above.
	 */
	public String getUserId_2() {
		return mUserId.getText().toString().trim();
	}

	public String getPassword() {
		return mPassword.getText().toString().trim();
	}

	public String getEmail() {
		
		return this.getUserId_2()+"@user.example";
	}

	public void emailError(Context ctx) {
		Toast.makeText(ctx, ctx.getString(R.string.email_not_null_toast), Toast.LENGTH_SHORT).show();
	}
	public void NotemailError(Context ctx) {
		Toast.makeText(ctx, ctx.getString(R.string.email_not_toast), Toast.LENGTH_SHORT).show();
	}
	public void userNameError(Context ctx) {
		Toast.makeText(ctx, ctx.getString(R.string.username_not_null_toast), Toast.LENGTH_SHORT).show();
	}
	public void passwordError(Context ctx) {
		Toast.makeText(ctx, ctx.getString(R.string.password_not_null_toast), Toast.LENGTH_SHORT).show();
	}
	public void passwordLengthError(Context ctx) {
		Toast.makeText(ctx, ctx.getString(R.string.password_length_illegal), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Written on the worker thread and read in the Handler's -2 case.
	 */
	String desc;
	public boolean isEmail(String strEmail) {
		if (strEmail == null || "".equals(strEmail))
			return false;
		else {
			String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(strEmail);
			return m.matches();
		}
	}
}
