/* Stand-in for the game's socket.io server: not the real server, a local one that plays SerialSocket's protocol. */
package com.symevel.android.network;

import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.internal.ThreadExecutorMap;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServerStandIn {
	public static final String SALT = "SERVER_SALT_PLACEHOLDER";

	private final SecureRandom mRandom = new SecureRandom();
	private final Map<UUID, String> mChallenges = new ConcurrentHashMap<UUID, String>();
	private final List<Map<String, Object>> mMsgs = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> mUnreliable = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> mHandshakes = new CopyOnWriteArrayList<Map<String, Object>>();
	private SocketIOServer mServer;
	private int mPort;

	@SuppressWarnings("rawtypes")
	public synchronized void start() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			mPort = s.getLocalPort();
		}
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(mPort);
		mServer = new SocketIOServer(config);
		// netty-socketio runs connect listeners before the client's namespace CONNECT; the auth hook runs on that
		// CONNECT (the client sends an empty auth object), and the challenge is queued behind the server's reply.
		mServer.getNamespace("").addAuthTokenListener((auth, client) -> {
			String challenge = Long.toHexString(mRandom.nextLong());
			mChallenges.put(client.getSessionId(), challenge);
			Runnable send = () -> client.sendEvent("auth_challenge", map("challenge", challenge));
			EventExecutor loop = ThreadExecutorMap.currentExecutor();
			if (loop != null) loop.execute(send);
			else send.run();
			return AuthTokenResult.AuthTokenResultSuccess;
		});
		mServer.addDisconnectListener(client -> mChallenges.remove(client.getSessionId()));
		mServer.addEventListener("handshake", Map.class, (DataListener<Map>) (client, data, ack) -> {
			mHandshakes.add(data);
			String challenge = mChallenges.get(client.getSessionId());
			if (challenge != null && sha1Hex(challenge + SALT).equals(data.get("answer"))) {
				client.sendEvent("handshake_return", map("is_reconnect", Boolean.TRUE.equals(data.get("is_reconnect"))));
			} else {
				client.sendEvent("booted", map("reason", Collections.singletonList("bad handshake")));
			}
		});
		mServer.addEventListener("msg", Map.class, (DataListener<Map>) (client, data, ack) -> {
			mMsgs.add(data);
			client.sendEvent("ack", new LinkedHashMap<String, Object>());
			Map<String, Object> echo = map("name", data.get("name"));
			echo.put("data", data.get("data"));
			client.sendEvent("msg", echo);
		});
		mServer.addEventListener("msg_unreliable", Map.class, (DataListener<Map>) (client, data, ack) -> mUnreliable.add(data));
		mServer.start();
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop();
			mServer = null;
		}
	}

	public int port() {
		return mPort;
	}

	public String url() {
		return "http://127.0.0.1:" + mPort;
	}

	/* Received "msg" payloads {"name","data"}, in order. */
	public List<Map<String, Object>> msgs() {
		return mMsgs;
	}

	public List<Map<String, Object>> unreliableMsgs() {
		return mUnreliable;
	}

	public List<Map<String, Object>> handshakes() {
		return mHandshakes;
	}

	/* Sends "booted" {"reason": [...]} to every client. */
	public void boot(String... reason) {
		mServer.getBroadcastOperations().sendEvent("booted", map("reason", Arrays.asList(reason)));
	}

	/* Drops every client's connection (a lost connection, as the client sees it). */
	public void dropAll() {
		for (SocketIOClient c : mServer.getAllClients()) c.disconnect();
	}

	private static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	static String sha1Hex(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
