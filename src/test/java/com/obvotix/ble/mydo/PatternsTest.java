package com.obvotix.ble.mydo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PatternsTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void connectToy() {
		BluetoothService.mConnectionState = 2;
	}

	@After
	public void disconnectToy() {
		BluetoothService.mConnectionState = 0;
	}

	private List<String> sent() {
		List<String> out = new ArrayList<>();
		for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
			if ("com.obvotix.ble.dolp.ACTION_SEND".equals(i.getAction())) out.add(i.getStringExtra("STR"));
		}
		return out;
	}

	private void touch(View pad, int action, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 50, y, 0);
		pad.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void touchControl() throws Exception {
		MainActivity main = signIn("alice", "secret1");
		View pad = main.findViewById(R.id.draw_view);
		System.out.println("pad " + pad.getTop() + " " + pad.getBottom() + " " + pad.getHeight() + " line " + main.findViewById(R.id.DynamicLine).getHeight());
		touch(pad, MotionEvent.ACTION_DOWN, 10);
		host.run(500);
		System.out.println(sent());
		touch(pad, MotionEvent.ACTION_UP, 10);
		host.run(500);
		System.out.println(sent());
	}
}
