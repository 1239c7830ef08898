/*
 * Login screen that stores the entered account locally and opens MainActivity. A saved AUTO flag
 * skips the screen entirely. Otherwise the login button checks both fields, writes them to the
 * "UID" preferences and resets per-user counters when the account changes. The register button
 * switches to ResActivity.
 */
package com.obvotix.ble.mydo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

//登录
public class LoginActivity extends Activity implements View.OnClickListener {
	private Button mLoginBtn, mRegistBtn;
	private EditText mUserId, mPassword;
	// 设置标志
	private static final String SET_UID = "UID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 自动登录
		if (getSharedPreferences("AUTO_LOGIN", MODE_PRIVATE).getBoolean("AUTO", false)) {
			startMain();
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		setContentView(R.layout.activity_login);

		mUserId = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mLoginBtn.setOnClickListener(this);
		mRegistBtn = (Button) findViewById(R.id.register_btn);
		mRegistBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.register_btn:
			Intent intent = new Intent(this, ResActivity.class);
			this.startActivity(intent);
			// Finishing here means pressing back on the registration screen does not return to
			// login.
			finish();
			break;

		case R.id.login_btn:
			final String userId = getUserId_2();
			final String password = getPassword();

			// Both fields are trimmed first, so input made only of spaces counts as empty.
			if (userId.equals("")) {
				userNameError(this);
			}
			else if (password.equals("")) {
				passwordError(this);
			}
			else {
				SharedPreferences settings = getSharedPreferences(SET_UID, MODE_PRIVATE);
				// 存贮设置
				SharedPreferences.Editor editor = settings.edit();
				if (!userId.equals(settings.getString("UID", null))) {
					// 换了用户
					editor.putString("EMAIL", userId + "@user.example");
					editor.putInt("IDNO", 1);
					editor.putInt("NUM", 1);
				}
				editor.putString("UID", userId);
				editor.putString("PASS", password);
				// commit writes synchronously, so the values are on disk before startMain runs.
				editor.commit();

				startMain();
			}
			break;
		}
	}

	// 跳转
	private void startMain() {
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		LoginActivity.this.startActivity(intent);
		LoginActivity.this.finish();
	}

	public String getUserId_2() {
		return mUserId.getText().toString().trim();
	}

	public String getPassword() {
		return mPassword.getText().toString().trim();
	}

	public void userNameError(Context ctx) {
		Toast.makeText(ctx, ctx.getString(R.string.username_not_null_toast), Toast.LENGTH_SHORT).show();
	}
	public void passwordError(Context ctx) {
		Toast.makeText(ctx, ctx.getString(R.string.password_not_null_toast), Toast.LENGTH_SHORT).show();
	}
}
