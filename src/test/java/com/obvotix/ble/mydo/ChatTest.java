/*
 * Drives alice's single chat screen against bob and other peers on the server started by AppTest.
 * A test signs alice in, opens Contacts and taps a friend, then checks three things. It checks
 * what the chat list shows, what lands in IM_MESSAGE_TABLE, and what the app sends either to the
 * peer or as ACTION_SEND broadcasts to the toy. The static state of UploadFileService and
 * BluetoothService is reset before each test, because it outlives one test. Each Peer made through
 * friend is kept so it can be closed afterwards.
 */
package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.ble.mydo.chat.ChattingWithSingleActivity;

import dev.mxw.im.data.db.IMDBHelper;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Alice chats with her friend bob (a Peer), opened from Contacts. */
public class ChatTest extends AppTest {

	/**
	 * Every peer made by friend is added here so closePeers closes each one, bob included, after
	 * the test.
	 */
	private final List<Peer> peers = new ArrayList<>();
	private Peer bob;

	@Before
	public void resetState() throws Exception {
		// These lists are static and would otherwise still hold the friends and requests of an
		// earlier test.
		UploadFileService.users.clear();
		UploadFileService.askUsers.clear();
		// Each test starts with the toy disconnected, and tests that need it set STATE_CONNECTED
		// themselves.
		BluetoothService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		// bob becomes a friend before alice signs in, so her login already finds him.
		bob = friend("bob");
	}

	@After
	public void closePeers() throws Exception {
		for (Peer p : peers) {
			p.close();
		}
	}

	/** A Peer who becomes alice's friend while alice is offline (his second notice: alice's helper socket left). */
	private Peer friend(String uid) throws Exception {
		Peer p = new Peer(uid, "secret2");
		peers.add(p);
		p.befriend("alice", "secret1");
		// Both notices are read here so that later expect calls start with the messages the test
		// itself causes.
		p.expect("notice");
		p.expect("notice");
		return p;
	}

	private ChattingWithSingleActivity openChat(int friends) throws Exception {
		signIn("alice", "secret1");
		return tapBob(friends);
	}

	/** alice (signed in) opens Contacts from the menu and taps bob. */
	private ChattingWithSingleActivity tapBob(int friends) throws Exception {
		// Waiting for the expected friend count makes sure users.get(0) exists and the list is
		// complete before a position is picked.
		assertTrue(host.waitFor(() -> UploadFileService.users.size() == friends));
		host.click(R.id.tvMycontacts);
		// The test does not fix the order of users. With the list [carol, bob], bob is at position
		// 1, and with one friend he is at 0.
		int position = UploadFileService.users.get(0).getuserUid().equals("bob") ? 0 : 1;
		((ListView) host.current().findViewById(R.id.lv_contactlist)).performItemClick(null, position, position);
		assertTrue(host.waitFor(() -> host.current() instanceof ChattingWithSingleActivity));
		return (ChattingWithSingleActivity) host.current();
	}

	private ListView list() {
		return (ListView) host.current().findViewById(R.id.listview);
	}

	private View item(int position) {
		// A null convertView makes the adapter build a new row, so the row reflects the current
		// data.
		return list().getAdapter().getView(position, null, list());
	}

	private static String text(View view, int id) {
		TextView t = (TextView) view.findViewById(id);
		// Null means the row has no view with that id. This is how a right-side row is told apart
		// from a left-side one.
		return t == null ? null : t.getText().toString();
	}

	private String title() {
		return ((TextView) host.current().findViewById(R.id.btn_chat_title)).getText().toString();
	}

	private boolean visible(int id) {
		return host.current().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** IM_MESSAGE_TABLE as "OWNER CONTENT" (0 mine, 1 his), oldest first. */
	private static List<String> table() {
		List<String> rows = new ArrayList<>();
		// Both the helper and the cursor are closed by the try. ORDER BY MESSAGE_ID gives the rows
		// oldest first.
		try (IMDBHelper helper = new IMDBHelper(RuntimeEnvironment.getApplication());
				Cursor c = helper.getReadableDatabase().rawQuery("SELECT MESSAGE_OWNER, CONTENT FROM IM_MESSAGE_TABLE ORDER BY MESSAGE_ID", null)) {
			while (c.moveToNext()) {
				rows.add(c.getInt(0) + " " + c.getString(1));
			}
		}
		return rows;
	}

	/** What the app sent to the toy ("STR" of its ACTION_SEND broadcasts), oldest first. */
	private static List<String> toy() {
		List<String> sent = new ArrayList<>();
		// Robolectric keeps every broadcast sent, so the result grows over a test, and callers
		// slice it from a saved size.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (BluetoothService.ACTION_SEND.equals(i.getAction())) {
				sent.add(i.getStringExtra("STR"));
			}
		}
		return sent;
	}

	private static String chat(Peer p, String type) throws Exception {
		// Takes bob's next "chat" message and checks that alice sent it with the given type before
		// returning its text.
		JSONObject m = p.expect("chat");
		assertEquals("alice", m.getString("from_uid"));
		assertEquals(type, m.getString("message_type"));
		return m.getString("message");
	}

	@Test
	public void textMessagesBothWaysAndTheHistory() throws Exception {
		// Sent while alice is offline, so it reaches her only after login and becomes the first
		// stored row.
		bob.send("chat", "to_uid", "alice", "message", "while you were away", "message_type", "text");
		signIn("alice", "secret1");
		assertTrue(host.waitFor(() -> table().size() == 1));
		bob.send("chat", "to_uid", "alice", "message", "chat closed", "message_type", "text");
		// The second message arrives while no chat is open, so it is only stored. The list must
		// read it back from the table.
		assertTrue(host.waitFor(() -> table().size() == 2));
		ChattingWithSingleActivity chat = tapBob(1);

		assertEquals(2, list().getCount());
		assertEquals("while you were away", text(item(0), R.id.chat_message_text_left_list_item_message));
		assertEquals("bob", text(item(1), R.id.chat_message_text_left_list_item_sender_name));
		assertEquals("chat closed", text(item(1), R.id.chat_message_text_left_list_item_message));

		// Content of spaces only is not sent. The list count of 3 and table row 2 holding "hi bob"
		// show that no message came from it.
		type(R.id.et_content, "   ");
		host.click(R.id.btn_send_msg);
		type(R.id.et_content, "hi bob");
		host.click(R.id.btn_send_msg);
		assertEquals("hi bob", chat(bob, "text"));
		assertEquals(3, list().getCount());
		assertEquals("hi bob", text(item(2), R.id.chat_message_text_right_list_item_message));
		// Alice's own message uses the right-side layout, so the left message view is missing.
		assertEquals(null, text(item(2), R.id.chat_message_text_left_list_item_message));
		assertEquals("0 hi bob", table().get(2));

		bob.send("chat", "to_uid", "alice", "message", "live", "message_type", "text");
		assertTrue(host.waitFor(() -> list().getCount() == 4));
		assertEquals("live", text(item(3), R.id.chat_message_text_left_list_item_message));
		// The live message is added to the open list without leaving or reopening the chat.
		assertEquals(chat, host.current());
	}

	@Test
	public void clearEmptiesOnlyThisConversation() throws Exception {
		// carol is a second friend, so tapBob is given 2 and has to find bob's position.
		Peer carol = friend("carol");
		bob.send("chat", "to_uid", "alice", "message", "from bob", "message_type", "text");
		carol.send("chat", "to_uid", "alice", "message", "from carol", "message_type", "text");
		openChat(2);
		// Only bob's message belongs to this conversation, so the list shows one item even though
		// the table holds two.
		assertTrue(host.waitFor(() -> list().getCount() == 1));

		host.click(R.id.btn_chat_clear);
		assertEquals(0, list().getCount());
		assertEquals(1, table().size());
		// Only carol's row survives. Owner 1 marks a message from the friend.
		assertEquals("1 from carol", table().get(0));
	}

	@Test
	public void titleFollowsTheFriendsToy() throws Exception {
		// The toy state is sent before alice signs in and still sets the title when she opens the
		// chat.
		bob.send("toy_stat", "stat", "1");
		openChat(1);
		assertEquals("bob" + host.current().getString(R.string.str_dfwjzx), title());

		bob.send("toy_stat", "stat", "0");
		// When the toy is off, the title joins name and status with " - ", unlike the plain join
		// used when it is on.
		String off = "bob - " + host.current().getString(R.string.str_wjbzx);
		assertTrue(host.waitFor(() -> off.equals(title())));
	}

	@Test
	public void sendsASavedVibration() throws Exception {
		openChat(1);
		// The picker lists this file under the name "wave", as the assertion on sv_file_name
		// shows.
		try (FileWriter w = new FileWriter(AppConfig.getVlistFilePath("alice_wave_12:00:00.txt"))) {
			w.write("4\n9\n");
		}
		host.click(R.id.lay_pic);
		assertTrue(host.waitFor(() -> host.current() instanceof SelectVlistActivity
				&& ((ListView) host.current().findViewById(R.id.select_vl_list)).getAdapter() != null));
		ListView files = (ListView) host.current().findViewById(R.id.select_vl_list);
		View row = files.getAdapter().getView(0, null, files);
		assertEquals("wave", text(row, R.id.sv_file_name));
		row.findViewById(R.id.sv_send).performClick();
		assertTrue(host.waitFor(() -> host.current() instanceof ChattingWithSingleActivity && list().getCount() == 1));

		// The chat message carries an address, not the pattern itself. Fetching it returns the
		// file's exact contents.
		String url = chat(bob, "vibrate");
		assertEquals("4\n9\n", Peer.get(url));
		assertEquals(host.current().getString(R.string.str_bf), text(item(0), R.id.chat_message_image_right_list_item_file_name));
		// Alice's row stores that same address with owner 0, while the list shows only the str_bf
		// label.
		assertEquals("0 " + url, table().get(0));
	}

	@Test
	public void vibrationUploadedAfterLeavingTheChatIsStillSent() throws Exception {
		ChattingWithSingleActivity chat = openChat(1);
		String file = AppConfig.getVlistFilePath("alice_wave_12:00:00.txt");
		try (FileWriter w = new FileWriter(file)) {
			w.write("4\n9\n");
		}
		// the picker hands the file over and alice leaves the chat (as back does) before the upload is answered
		chat.getSupportFragmentManager().findFragmentById(R.id.lay_fragment).onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SV_RESULT", file));
		chat.finish();
		// The message row is written even though the chat screen is already gone.
		assertTrue(host.waitFor(() -> host.current() instanceof MainActivity && table().size() == 1));
		host.run(0);   // the chat service takes the message
		assertEquals("4\n9\n", Peer.get(chat(bob, "vibrate")));
	}

	@Test
	public void playsAReceivedVibrationOnMyToy() throws Exception {
		openChat(1);
		// The uploaded file holds six levels, one per line.
		String url = Peer.upload("wave.txt", "3\n12\n8\n5\n6\n7\n".getBytes("UTF-8"));
		bob.send("chat", "to_uid", "alice", "message", url, "message_type", "vibrate");
		assertTrue(host.waitFor(() -> list().getCount() == 1));
		assertEquals(host.current().getString(R.string.str_bf), text(item(0), R.id.chat_message_image_left_list_item_file_name));

		// Only a connected state lets the tap play the pattern on alice's toy.
		BluetoothService.mConnectionState = BluetoothProfile.STATE_CONNECTED;
		int before = toy().size();
		list().performItemClick(item(0), 0, 0);
		// The line view is checked while the playback is still going, after the first broadcast.
		assertTrue(host.waitFor(() -> toy().size() > before));
		assertTrue(visible(R.id.chat_vl_DynamicLine));
		// Six levels plus one trailing "Vibrate:0;" make 7 broadcasts, sent in file order.
		assertTrue(host.waitFor(() -> toy().size() == before + 7));
		assertEquals(List.of("Vibrate:3;", "Vibrate:12;", "Vibrate:8;", "Vibrate:5;", "Vibrate:6;", "Vibrate:7;", "Vibrate:0;"),
				toy().subList(before, before + 7));
		assertTrue(!visible(R.id.chat_vl_DynamicLine));
	}

	/** alice asks to control bob's toy and he answers: "1" opens her panel, "0" tells her he refused. */
	private void askControl(String answer) throws Exception {
		// The request shows the str_dddfclqq toast and sends bob an ask_control message.
		host.click(R.id.lay_video);
		assertEquals(host.current().getString(R.string.str_dddfclqq), toast());
		assertEquals("alice", bob.expect("ask_control").getString("from_uid"));
		bob.send("ack_ask_control", "to_uid", "alice", "message", answer);
		String refused = host.current().getString(R.string.str_jjqq);
		// With "1" the test waits for the control panel. With any other answer it waits for the
		// str_jjqq refusal toast.
		assertTrue(host.waitFor(() -> answer.equals("1") ? visible(R.id.lay_control_panel) : refused.equals(toast())));
	}

	@Test
	public void remoteControlOfTheFriendsToy() throws Exception {
		openChat(1);
		askControl("1");

		// The level starts at 0 and does not go below it. So the first sub sends 0, two adds send
		// 1 and 2, and the last sub sends 1.
		host.click(R.id.btn_vib_sub);
		host.click(R.id.btn_vib_add);
		host.click(R.id.btn_vib_add);
		host.click(R.id.btn_vib_sub);
		for (String level : new String[] {"Vibrate:0;", "Vibrate:1;", "Vibrate:2;", "Vibrate:1;"}) {
			assertEquals(level, bob.expect("control").getString("message"));
		}
		// Stopping hides the panel and tells bob through stop_control.
		host.click(R.id.btn_stop_control);
		assertTrue(!visible(R.id.lay_control_panel));
		assertEquals("alice", bob.expect("stop_control").getString("from_uid"));
	}

	@Test
	public void controlRefusedOrEndedByBackOrByTheFriend() throws Exception {
		ChattingWithSingleActivity chat = openChat(1);
		askControl("0");
		// A refusal leaves the panel hidden and alice can ask again.
		assertTrue(!visible(R.id.lay_control_panel));

		askControl("1");
		// Back first ends the control, sending stop_control and hiding the panel, and keeps alice
		// in the chat.
		host.back();
		bob.expect("stop_control");
		assertTrue(!visible(R.id.lay_control_panel));
		assertEquals(chat, host.current());

		askControl("1");
		// A stop from bob hides the panel as well, and then back leaves the chat for MainActivity.
		bob.send("stop_control", "to_uid", "alice");
		assertTrue(host.waitFor(() -> !visible(R.id.lay_control_panel)));
		host.back();
		assertTrue(host.waitFor(() -> host.current() instanceof MainActivity));
	}

	@Test
	public void friendControlsMyToyWhenIAgree() throws Exception {
		openChat(1);
		// Connected, so bob's commands reach alice's toy as broadcasts.
		BluetoothService.mConnectionState = BluetoothProfile.STATE_CONNECTED;
		bob.send("ask_control", "to_uid", "alice");
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.current().getString(R.string.str_qqkzwj), shadowOf(dialog).getMessage().toString());
		// The positive button agrees, so alice answers "1" and the dialog closes.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(() -> !dialog.isShowing()));
		assertEquals("1", bob.expect("ack_ask_control").getString("message"));

		bob.send("control", "to_uid", "alice", "message", "Vibrate:7;");
		// bob's command is passed on to the toy unchanged.
		assertTrue(host.waitFor(() -> toy().contains("Vibrate:7;")));
		int before = toy().size();
		bob.send("stop_control", "to_uid", "alice");
		assertTrue(host.waitFor(() -> toy().size() > before));
		// Ending the control sends "Vibrate:0;" to the toy and also to bob as a control message.
		assertEquals("Vibrate:0;", toy().get(before));
		assertEquals("Vibrate:0;", bob.expect("control").getString("message"));
	}
}
