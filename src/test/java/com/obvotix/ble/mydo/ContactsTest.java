/*
 * Tests alice's Contacts page against peers on the server started by AppTest. The friend rows are
 * read as "name|online text|toy icon" and the request rows as "name|message". The tests check
 * sending, receiving, agreeing to and refusing friend requests, deleting a friend, and opening a
 * chat. Changes the server records are read back through a peer's get_friend_list. The static
 * friend and request lists of UploadFileService are cleared before each test so that no earlier
 * test shows through.
 */
package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.ble.mydo.chat.AddNewFriendActivity;
import com.obvotix.ble.mydo.chat.ChattingWithSingleActivity;

import dev.mxw.im.user.MyInfo;
import dev.mxw.im.user.OtherInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactsTest extends AppTest {

	@Before
	public void forgetFriends() {
		UploadFileService.users.clear();
		UploadFileService.askUsers.clear();
	}

	/** Opens Contacts from the sliding menu once the login has been answered. */
	private void openContacts() {
		// The menu is only clicked after the str_dlcg toast confirms the login.
		assertTrue(host.waitFor(() -> host.current().getString(R.string.str_dlcg).equals(toast())));
		host.click(R.id.tvMycontacts);
	}

	private ListView list(int id) {
		ListView lv = (ListView) host.current().findViewById(id);
		// populateItems lays out the rows so getChildAt returns them. Without it the list has no
		// children to read.
		shadowOf(lv).populateItems();
		return lv;
	}

	/** Presses a button of the first request row, as the user does. */
	private void answer(int button) {
		list(R.id.lv_ask_contactlist).getChildAt(0).findViewById(button).performClick();
		// host.run(0) lets the work started by the click go on before the caller checks the reply.
		host.run(0);
	}

	/** "name|online text|toy icon" of each row the friend list shows. */
	private String friends() {
		ListView lv = list(R.id.lv_contactlist);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			// The resource the icon was made from tells on from off. Any other icon gives "?".
			int icon = shadowOf(((ImageView) row.findViewById(R.id.contact_toy_image)).getDrawable()).getCreatedFromResId();
			rows.append(((TextView) row.findViewById(R.id.contact_name)).getText()).append('|')
					.append(((TextView) row.findViewById(R.id.contact_online)).getText()).append('|')
					.append(icon == R.drawable.device_on ? "on" : icon == R.drawable.device_off ? "off" : "?").append(';');
		}
		return rows.toString();
	}

	private boolean shows(String rows) {
		return host.waitFor(() -> friends().equals(rows));
	}

	private String requests() {
		// A hidden request panel counts as no requests, so "" means none are shown.
		if (host.current().findViewById(R.id.lv_view).getVisibility() != View.VISIBLE) {
			return "";
		}
		ListView lv = list(R.id.lv_ask_contactlist);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			rows.append(((TextView) lv.getChildAt(i).findViewById(R.id.ask_contact_name)).getText()).append('|')
					.append(((TextView) lv.getChildAt(i).findViewById(R.id.ask_contact_msg)).getText()).append(';');
		}
		return rows.toString();
	}

	private boolean notified(String title) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Matches on the notification's title extra. Any notification with that title is
			// enough.
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void friendListShowsOnlineAndToyAndFollowsTheFriend() throws Exception {
		Peer bob = new Peer("bob", "secret2");
		bob.befriend("alice", "secret1");
		signIn("alice", "secret1");
		openContacts();
		String online = host.current().getString(R.string.str_zx), offline = host.current().getString(R.string.str_lx);
		// bob befriended alice while she was offline, yet he is listed as online because his own
		// connection is open.
		assertTrue(friends(), shows("bob|" + online + "|off;"));
		bob.send("toy_stat", "stat", "1");
		assertTrue(friends(), shows("bob|" + online + "|on;"));
		// Closing bob's connection turns his row offline.
		bob.close();
		assertTrue(friends(), shows("bob|" + offline + "|off;"));
		// Logging in again as bob brings the row back online, and the toy icon is off because the
		// new session sent no toy state.
		try (Peer again = new Peer("bob", "secret2")) {
			assertTrue(friends(), shows("bob|" + online + "|off;"));
		}
	}

	@Test
	public void plusButtonSendsAFriendRequest() throws Exception {
		Peer bob = new Peer("bob", "secret2");
		MainActivity main = signIn("alice", "secret1");
		// The add button is only visible while Contacts is the page shown, and tvToday hides it
		// again.
		assertEquals(View.GONE, main.findViewById(R.id.btn_add).getVisibility());
		openContacts();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_add).getVisibility());
		host.click(R.id.btn_add);
		assertTrue(host.current() instanceof AddNewFriendActivity);
		// An empty name and alice's own name are both refused with a toast, and the add screen
		// stays open.
		host.click(R.id.btn_add_friend);
		assertEquals(main.getString(R.string.username_not_null_toast), toast());
		type(R.id.edit_add_friend, "alice");
		host.click(R.id.btn_add_friend);
		assertEquals(main.getString(R.string.username_not_self), toast());
		assertTrue(host.current() instanceof AddNewFriendActivity);
		type(R.id.edit_add_friend, "bob");
		type(R.id.edit_add_friend_msg, "play with me");
		host.click(R.id.btn_add_friend);
		assertEquals(main.getString(R.string.add_friend_toast), toast());
		// bob gets the request with alice as sender and the typed message.
		JSONObject asked = bob.expect("add_friend");
		assertEquals("alice", asked.getString("from_uid"));
		assertEquals("play with me", asked.getString("message"));
		assertTrue(host.waitFor(() -> host.current() == main));
		host.click(R.id.tvToday);
		assertEquals(View.GONE, main.findViewById(R.id.btn_add).getVisibility());
		bob.close();
	}

	@Test
	public void liveRequestAgreedMakesFriendsAndRefusedIsDropped() throws Exception {
		Peer bob = new Peer("bob", "secret2");
		Peer carol = new Peer("carol", "secret3");
		MainActivity main = signIn("alice", "secret1");
		openContacts();
		bob.send("add_friend", "to_uid", "alice", "message", "hi alice");
		assertTrue(host.waitFor(() -> requests().equals("bob|hi alice;")));
		assertTrue(notified(main.getString(R.string.str_new_hyqq)));
		answer(R.id.btn_ask_new_friend_agree);
		// Agreeing answers "1", then bob gets a notice, and the server's list shows alice as an
		// online friend.
		assertEquals("1", bob.expect("ack_add_friend").getString("message"));
		bob.expect("notice");
		bob.send("get_friend_list");
		assertEquals("1", bob.expect("get_friend_list").getJSONObject("f").getJSONObject("alice").getString("online"));
		assertTrue(friends(), shows("bob|" + main.getString(R.string.str_zx) + "|off;"));
		// An answered request leaves the list, and with none left the panel is hidden.
		assertEquals("", requests());

		// A request with an empty message is still listed under carol's name.
		carol.send("add_friend", "to_uid", "alice", "message", "");
		assertTrue(host.waitFor(() -> requests().startsWith("carol|")));
		answer(R.id.btn_ask_new_friend_refuse);
		assertEquals("0", carol.expect("ack_add_friend").getString("message"));
		assertEquals("", requests());
		carol.send("get_friend_list");
		// Refusing answers "0" and the server records no friendship.
		assertEquals(0, carol.expect("get_friend_list").getInt("num"));
		bob.close();
		carol.close();
	}

	@Test
	public void requestSentWhileOfflineShowsAfterLogin() throws Exception {
		Peer.register("alice", "secret1");
		try (Peer bob = new Peer("bob", "secret2")) {
			bob.send("add_friend", "to_uid", "alice", "message", "remember me");
			bob.send("get_friend_list");
			bob.expect("get_friend_list");   // the request has been kept before bob leaves
		}
		MainActivity main = signIn("alice", "secret1");
		openContacts();
		// A request kept while alice was offline is shown once she logs in and opens Contacts,
		// together with a notification.
		assertEquals("bob|remember me;", requests());
		assertTrue(notified(main.getString(R.string.str_new_hyqq)));
	}

	@Test
	public void longPressDeletesAFriend() throws Exception {
		Peer bob = new Peer("bob", "secret2");
		bob.befriend("alice", "secret1");
		MainActivity main = signIn("alice", "secret1");
		openContacts();
		assertTrue(friends(), shows("bob|" + main.getString(R.string.str_zx) + "|off;"));
		ListView lv = list(R.id.lv_contactlist);
		// The long-click listener is called directly on the first row, which opens a dialog titled
		// with the friend's name.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("bob", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(0);
		// After the deletion is confirmed, bob gets a notice, alice's list becomes empty, and the
		// server shows bob with no friends.
		bob.expect("notice");
		assertTrue(friends(), shows(""));
		bob.send("get_friend_list");
		assertEquals(0, bob.expect("get_friend_list").getInt("num"));
		bob.close();
	}

	@Test
	public void tappingAFriendOpensTheChat() throws Exception {
		Peer bob = new Peer("bob", "secret2");
		bob.befriend("alice", "secret1");
		// bob's toy state is sent before alice logs in, and both the row icon and the chat still
		// show it as on.
		bob.send("toy_stat", "stat", "1");
		MainActivity main = signIn("alice", "secret1");
		openContacts();
		assertTrue(friends(), shows("bob|" + main.getString(R.string.str_zx) + "|on;"));
		shadowOf(list(R.id.lv_contactlist)).performItemClick(0);
		assertTrue(host.waitFor(() -> host.current() instanceof ChattingWithSingleActivity));
		ChattingWithSingleActivity chat = (ChattingWithSingleActivity) host.current();
		// The chat receives bob's name, online state and toy state from the tapped row, and
		// alice's name as the user.
		OtherInfo other = chat.getOtherInfo();
		MyInfo me = chat.getMyInfo();
		assertEquals("bob", other.getOtherName());
		assertEquals("1", other.getonLine_Stat());
		assertEquals("1", other.gettoy_Stat());
		assertEquals("alice", me.getMyName());
		assertEquals("bob" + main.getString(R.string.str_dfwjzx), ((TextView) chat.findViewById(R.id.btn_chat_title)).getText().toString());
		bob.close();
	}
}
