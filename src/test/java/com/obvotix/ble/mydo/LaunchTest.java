package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends AppTest {

	@Test
	public void launcherLogsInAndOpensTheMainScreen() throws Exception {
		MainActivity main = signIn("alice", "secret1");
		assertTrue(host.waitFor(() -> main.getString(R.string.str_dlcg).equals(toast())));
		assertEquals(main.getString(R.string.today), ((android.widget.TextView) main.findViewById(R.id.topTv)).getText().toString());
	}
}
