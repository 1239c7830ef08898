package com.obvotix.ble.mydo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/** Another user's phone: registers on the server stand-in and speaks the chat protocol over its own socket. */
public class Peer implements AutoCloseable {

	public final String uid;
	private final Socket socket;
	private final PrintWriter out;
	private final BufferedReader in;

	/**
	 * Registers first so the login can succeed, then logs in and waits for the answer.
	 */
	public Peer(String uid, String password) throws Exception {
		this.uid = uid;
		register(uid, password);
		socket = new Socket(UploadFileService.HOST, UploadFileService.PORT);
		// Reads time out after 10000 ms, so expect() fails instead of hanging.
		socket.setSoTimeout(10000);
		// Auto-flush: each println reaches the server at once.
		out = new PrintWriter(socket.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		send("login", "ps", password);
		expect("login");
	}

	public static String get(String url) throws Exception {
		return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
	}

	/** Uploads a file as the app does (chat_u.php, multipart "upfile") and returns the url the stand-in serves it at. */
	public static String upload(String name, byte[] content) throws Exception {
		RequestBody file = RequestBody.create(MediaType.parse("application/octet-stream"), content);
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("upfile", name, file).build();
		Request request = new Request.Builder().url("https://chat-server.example/chat_u.php").post(body).build();
		return new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getString("url");
	}

	public static void register(String uid, String password) throws Exception {
		// type is sent as "0" and the email is made from the uid.
		RequestBody form = new FormBody.Builder().add("uid", uid).add("email", uid + "@user.example").add("password", password).add("type", "0").build();
		new OkHttpClient().newCall(new Request.Builder().url("https://chat-server.example/mobile_app/reg.php").post(form).build()).execute().close();
	}

	/** Sends {"cmd":cmd,"uid":uid, key:value…}. */
	public void send(String cmd, String... keyValues) throws Exception {
		JSONObject json = new JSONObject().put("cmd", cmd).put("uid", uid);
		// Keys and values must come in pairs; an odd count throws on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			json.put(keyValues[i], keyValues[i + 1]);
		}
		out.println(json.toString());
	}

	/** The next message of that cmd, skipping others; fails after ten seconds. */
	public JSONObject expect(String cmd) throws Exception {
		try {
			while (true) {
				String line = in.readLine();
				if (line == null) {
					throw new AssertionError("server closed before " + cmd);
				}
				// Blank lines are skipped, and messages with another cmd are read and dropped, so
				// a later expect() will not see them.
				if (!line.trim().isEmpty() && new JSONObject(line).getString("cmd").equals(cmd)) {
					return new JSONObject(line);
				}
			}
		} catch (SocketTimeoutException e) {
			throw new AssertionError("no " + cmd + " within ten seconds");
		}
	}

	/** Makes this peer and another user friends (before that user's app logs in): he asks, this peer agrees. */
	public void befriend(String otherUid, String otherPassword) throws Exception {
		// The other user asks, this peer receives the request and agrees with "1", and the other
		// waits for the notice before its socket closes.
		try (Peer other = new Peer(otherUid, otherPassword)) {
			other.send("add_friend", "to_uid", uid, "message", "hi");
			expect("add_friend");
			send("ack_add_friend", "to_uid", otherUid, "message", "1");
			other.expect("notice");
		}
	}

	@Override
	public void close() throws Exception {
		socket.close();
	}
}
