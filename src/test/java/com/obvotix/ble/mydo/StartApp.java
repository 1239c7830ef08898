package com.obvotix.ble.mydo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command, not one of the suite's tests: opens the launcher against the server
 * stand-in, carries out the steps given in -Dsteps (separated by ';') and prints what the screens show.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		host.launch(LoginActivity.class);
		show();
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] words = step.trim().split(" ", 3);
			switch (words[0]) {
			case "type":
				type(id(words[1]), words.length > 2 ? words[2] : "");
				break;
			case "click":
				host.click(id(words[1]));
				break;
			case "back":
				host.back();
				break;
			case "wait":
				host.run(Long.parseLong(words[1]));
				break;
			case "show":
				show();
				break;
			case "":
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
		}
	}

	private static int id(String name) throws Exception {
		return R.id.class.getField(name).getInt(null);
	}

	private void show() {
		Activity activity = host.current();
		System.out.println("== " + (activity == null ? "no screen" : activity.getClass().getSimpleName()) + " ==");
		if (activity != null) {
			print(activity.getWindow().getDecorView());
		}
		System.out.println("toast: " + toast());
	}

	private void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(name + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
