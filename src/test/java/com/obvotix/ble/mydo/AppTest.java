package com.obvotix.ble.mydo;

import com.obvotix.ble.stub.DolpServer;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.widget.EditText;

/** Each test: a fresh server stand-in and a phone that runs the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneMedia.AudioEngine.class, PhoneMedia.Bands.class})
public abstract class AppTest {

	protected Host host;

	@Before
	public void startHost() throws Exception {
		// Clears EventBus's cached default bus, so the next getDefault builds a new one.
		// Subscribers from the previous test would otherwise still get this test's events.
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null); // subscribers of the previous test's screens
		DolpServer.start();
		DolpServer.reset();
		host = new Host();
	}

	@After
	public void closeHost() {
		host.close();
	}

	protected void type(int id, String text) {
		((EditText) host.current().findViewById(id)).setText(text);
	}

	/** Registers uid on the stand-in, logs in from the launcher and waits for the main screen's login answer. */
	protected MainActivity signIn(String uid, String password) throws Exception {
		// The account must exist on the server before the login screen submits it.
		Peer.register(uid, password);
		host.launch(LoginActivity.class);
		type(R.id.username, uid);
		type(R.id.password, password);
		host.click(R.id.login_btn);
		// Login counts as done only when both hold: the service reports "1" online and the main
		// screen is in front.
		host.waitFor(() -> "1".equals(UploadFileService.me.getuserOnline()) && host.current() instanceof MainActivity);
		return (MainActivity) host.current();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
