/*
 * Plays the system's part for the app under Robolectric. It builds activities onto a back stack,
 * creates, starts and destroys the services the app asks for, and hands results back when a screen
 * started for one finishes. Each step idles the main looper, then handles started and stopped
 * services, the next requested activity and finishing activities, and repeats the pass until
 * nothing is left to handle. It then sleeps briefly so the app's real background threads can make
 * progress. run and waitFor loop over steps against the wall clock, while click, back and
 * leaveAndReturn act once and step.
 */
package com.obvotix.ble.mydo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The phone's part: starts the activities and services the app asks for, keeps the back stack and runs the main looper. */
public class Host {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * stack and forResult are parallel lists: entry i of forResult is the request intent of the
	 * activity at stack index i, or null when it was not started for a result. They are always
	 * added and removed together.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> forResult = new ArrayList<>();
	/**
	 * Live services keyed by class name. A second start of the same class reuses its controller
	 * instead of creating another.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	public <T extends Activity> T launch(Class<T> type) {
		return type.cast(open(new Intent(app, type), null));
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/**
	 * Pauses and stops the screen underneath before building the new one through full setup, in
	 * the order a real back stack uses. A component class that cannot be loaded fails with
	 * IllegalStateException.
	 */
	private Activity open(Intent intent, Intent requestIntent) {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			stack.add(controller);
			forResult.add(requestIntent);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the app for ms milliseconds of real time (its threads and the network are real). */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The do-while runs at least one step even when ms is zero or negative.
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until the condition holds, at most ten seconds. */
	public boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			step();
			// The condition is checked after each step, so waitFor returns as soon as the app
			// reaches it. A false result after 10 s is left for the caller to assert.
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handling one item can queue more work, such as a started service that starts an activity. So
	 * passes repeat until one sets nothing busy, and the looper is idled at the end of each pass
	 * so posted work runs before the next check.
	 */
	private void step() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean busy = true;
		while (busy) {
			busy = false;
			Intent service;
			while ((service = shadowApp.getNextStartedService()) != null) {
				String name = service.getComponent() != null ? service.getComponent().getClassName() : null;
				if (name == null && app.getPackageManager().resolveService(service, 0) != null) { // action + package: the manifest's filter
					name = app.getPackageManager().resolveService(service, 0).serviceInfo.name;
				}
				// A service is created only the first time its class is seen, and every start,
				// first or not, delivers onStartCommand with flags 0 and start id 1.
				if (name != null && !services.containsKey(name)) {
					try {
						Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
						services.put(name, Robolectric.buildService(type, service).create());
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				}
				if (name != null) {
					services.get(name).withIntent(service).startCommand(0, 1);
				}
				// An intent that resolves to no name is dropped, yet it still marks the pass busy
				// so the queue is checked again.
				busy = true;
			}
			while ((service = shadowApp.getNextStoppedService()) != null) {
				ServiceController<? extends Service> controller = services.remove(service.getComponent().getClassName());
				if (controller != null) {
					controller.destroy();
				}
				busy = true;
			}
			// The for-result record is taken alongside the next started activity. Its intent is
			// kept in forResult so that a later finish can send the result back.
			ShadowActivity.IntentForResult result = shadowApp.getNextStartedActivityForResult();
			Intent next = shadowApp.getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				open(next, result != null ? result.intent : null);
				busy = true;
			}
			// Walks from the top down so that removing index i leaves the indexes still to visit
			// unchanged.
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (!stack.get(i).get().isFinishing()) {
					continue;
				}
				boolean top = i == stack.size() - 1;
				ActivityController<? extends Activity> done = stack.remove(i);
				Intent request = forResult.remove(i);
				ShadowActivity finished = shadowOf(done.get());
				done.pause().stop().destroy();
				// Only a finishing top screen with another beneath it hands back its result and
				// brings that screen back to the foreground. A screen finishing lower down is just
				// destroyed.
				if (top && i > 0) {
					if (request != null) {
						shadowOf(stack.get(i - 1).get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
					}
					stack.get(i - 1).restart().start().resume();
				}
				busy = true;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		try {
			// The 10 ms pause gives the app's own threads and network calls time to post results
			// before the next step.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void click(int id) {
		// A missing view makes performClick fail with a NullPointerException.
		View view = current().findViewById(id);
		view.performClick();
		step();
	}

	/** The user leaves the app from the current screen and comes back to it. */
	public void leaveAndReturn() {
		stack.get(stack.size() - 1).pause().stop();
		// Stepping between stop and restart lets work queued by the stop run first.
		step();
		stack.get(stack.size() - 1).restart().start().resume();
		step();
	}

	public void back() {
		Activity activity = current();
		// A full press, key down then key up, is sent. The step afterwards removes the screen if
		// the press finished it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		step();
	}

	/** Closes every screen and service, as leaving the app does; what the app still had queued is dropped. */
	public void close() {
		while (!stack.isEmpty()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			// Runtime exceptions while stepping are ignored so teardown always goes on to the
			// remaining screens and the services.
			try {
				step();
			} catch (RuntimeException e) {
				// a callback that outlived its screen
			}
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		forResult.clear();
	}
}
