package com.velberel.cox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/** A second user in a test: a plain connection speaking the JSON-lines protocol to the stand-in server. */
public class ProtocolClient implements AutoCloseable {
	private final Socket socket;
	private final Writer out;
	private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
	private long ci = 1;
	/** The user this connection logged in as (the INITDATA's "u"). */
	public JSONObject me;

	/** Connects and logs in (as a guest, or with a saved login code). */
	public ProtocolClient(int port, String loginCode) throws Exception {
		socket = new Socket("127.0.0.1", port);
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (String line; (line = in.readLine()) != null;) received.add((JSONObject) JSONValue.parse(line));
			} catch (Exception e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
		send("he", "ver", 1L, "dv", "test", "dvt", 0L, "scr", loginCode);
		me = (JSONObject) await("ini", m -> true).get("u");
	}

	/** Makes this user an account of that name (CREATE r, as the create-user tab sends it); returns its login code. */
	public String createAccount(String name) throws Exception {
		send("crt", "prp", "r", "n", name, "ava", false);
		JSONObject info = await("info", m -> m.get("scr") != null);
		me = (JSONObject) info.get("u");
		return (String) info.get("scr");
	}

	/** Sends a command with key/value pairs; null values are left out. */
	@SuppressWarnings("unchecked")
	public void send(String cmd, Object... keyValues) throws Exception {
		JSONObject o = new JSONObject();
		o.put("cmd", cmd);
		o.put("ci", ci++);
		for (int i = 0; i < keyValues.length; i += 2) if (keyValues[i + 1] != null) o.put(keyValues[i], keyValues[i + 1]);
		out.write(o.toJSONString() + "\n");
		out.flush();
	}

	/** Takes the first message received so far with this cmd that matches, or null; earlier other messages are dropped. Never blocks, so a test can poll it from AppTestBase.waitFor while the app's looper runs. */
	public JSONObject find(String cmd, Predicate<JSONObject> match) {
		for (JSONObject m; (m = received.poll()) != null;) if (cmd.equals(m.get("cmd")) && match.test(m)) return m;
		return null;
	}

	/** Waits up to 20 s for a message with this cmd that matches; earlier other messages are dropped. */
	public JSONObject await(String cmd, Predicate<JSONObject> match) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			JSONObject m = received.poll(100, TimeUnit.MILLISECONDS);
			if (m != null && cmd.equals(m.get("cmd")) && match.test(m)) return m;
		}
		throw new AssertionError("no " + cmd + " message received");
	}

	public long id() {
		return (Long) me.get("i");
	}

	@Override
	public void close() throws Exception {
		socket.close();
	}
}
