/*
 * Drives the socket connection through NativeInterface.socketConnect, socketEmit,
 * socketEmitUnreliable and socketDisconnect against GameServerStandIn, and reads the engine's side
 * from the calls ShadowNativeInterface records. The checks cover the handshake fields, events
 * echoed to ProcessEvent on the GL thread, unreliable messages, being booted, going offline and
 * reconnecting, and an unreachable server. tearDown disconnects SocketManager and stops the server
 * so no connection carries over into the next test.
 */
package com.symevel.android.network;

import static com.symevel.android.network.HttpManagerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.ShadowNativeInterface.callsOf;
import static standin.ShadowNativeInterface.last;

import java.util.Map;
import java.util.Queue;

import opengl.scenes.NativeInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.GameHost;
import standin.ShadowNativeInterface;

@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {
	private final GameServerStandIn mServer = new GameServerStandIn();

	@Before
	public void setUp() throws Exception {
		ShadowNativeInterface.reset();
		GameHost.start(1280, 720);
	}

	@After
	public void tearDown() {
		SocketManager.disconnect();
		mServer.stop();
	}

	private static void connect(String url) throws Exception {
		// userID and authToken reach the server's handshake as user_id and auth_token.
		NativeInterface.socketConnect(("{\"url\":\"" + url + "\",\"userID\":5,\"authToken\":\"tok\"}").getBytes());
	}

	private static void emit(String name) {
		// Sends the event name, with data {"n": name} to check the echo.
		NativeInterface.socketEmit(("{\"event\":\"" + name + "\",\"data\":{\"n\":\"" + name + "\"}}").getBytes());
	}

	private static boolean has(String name, int n) {
		// True once at least n calls of that name have been recorded.
		return callsOf(name).size() >= n;
	}

	@Test
	public void socketShakesHandsEchoesMessagesAndIsBooted() throws Exception {
		mServer.start();
		connect(mServer.url());
		until(500, () -> has("ProcessOnSocketCameOnline", 1));
		assertTrue(last("ProcessOnConnect").thread.startsWith("GLThread"));
		Map<String, Object> hand = mServer.handshakes().get(0);
		assertEquals(5, hand.get("user_id"));
		assertEquals("tok", hand.get("auth_token"));
		// The first connection's handshake is not a reconnect.
		assertEquals(false, hand.get("is_reconnect"));

		emit("a");
		emit("b");
		until(500, () -> has("ProcessEvent", 2));
		assertEquals(2, mServer.msgs().size());
		assertEquals("b", mServer.msgs().get(1).get("name"));
		JSONObject a = new JSONObject((String) callsOf("ProcessEvent").get(0).args[0]);
		assertEquals("a", a.getString("event"));
		assertEquals("a", a.getJSONObject("data").getString("n"));
		// The echoed data carries the same _id the server saw in the message it received.
		assertEquals(((Map<?, ?>) mServer.msgs().get(0).get("data")).get("_id"), a.getJSONObject("data").getString("_id"));
		assertTrue(last("ProcessEvent").thread.startsWith("GLThread"));

		NativeInterface.socketEmitUnreliable("{\"event\":\"u\",\"data\":{\"n\":1}}".getBytes());
		until(500, () -> mServer.unreliableMsgs().size() == 1);
		assertEquals("u", mServer.unreliableMsgs().get(0).get("name"));
		// Unreliable messages are kept apart and don't add to the reliable ones.
		assertEquals(2, mServer.msgs().size());

		mServer.boot("kicked");
		until(500, () -> has("ProcessOnDisconnectWithError", 1));
		// The reason reaches the engine as a JSON array.
		assertEquals("[\"kicked\"]", last("ProcessOnDisconnectWithError").args[0]);
		until(500, () -> !SocketManager.getInstance().isConnected());
		assertFalse(SocketManager.getInstance().isConnected());
	}

	@Test
	public void lostConnectionGoesOfflineAndComesBackUntilDisconnected() throws Exception {
		mServer.start();
		connect(mServer.url());
		until(500, () -> has("ProcessOnSocketCameOnline", 1));
		SerialSocket socket = ReflectionHelpers.getField(SocketManager.getInstance(), "mSocket");
		// Cuts the wait between reconnect attempts to 200 ms so a reconnect fits inside the
		// polling window.
		ReflectionHelpers.setField(socket, "mReconnectInterval", 200L);
		mServer.dropAll();
		until(500, () -> has("ProcessOnSocketWentOffline", 1));
		assertTrue(last("ProcessOnSocketWentOffline").thread.startsWith("GLThread"));
		// an unreliable message while offline is dropped
		until(500, () -> ReflectionHelpers.getField(socket, "mSocket") == null);
		NativeInterface.socketEmitUnreliable("{\"event\":\"u\",\"data\":{}}".getBytes());
		// queued while offline, sent once the reconnect's handshake is done
		emit("late");
		until(500, () -> mServer.msgs().size() == 1);
		// The second handshake is marked as a reconnect, and the engine sees it come online again
		// without a second ProcessOnConnect.
		assertEquals(true, mServer.handshakes().get(1).get("is_reconnect"));
		assertEquals(2, callsOf("ProcessOnSocketCameOnline").size());
		assertEquals(1, callsOf("ProcessOnConnect").size());

		// with the server gone, disconnecting ends the reconnect attempts and clears the queue
		mServer.stop();
		until(500, () -> has("ProcessOnSocketWentOffline", 2));
		emit("lost");
		// Waits for a reconnect attempt to be under way before disconnecting.
		until(500, () -> ReflectionHelpers.getField(socket, "mSocket") != null);
		NativeInterface.socketDisconnect();
		assertTrue(((Queue<?>) ReflectionHelpers.getField(socket, "mQueue")).isEmpty());
		// About 600 ms, several reconnect intervals, with no new socket appearing and "lost" never
		// delivered.
		until(60, () -> false);
		assertNull(ReflectionHelpers.getField(socket, "mSocket"));
		assertEquals(1, mServer.msgs().size());
	}

	@Test
	public void unreachableServerReportsTheError() throws Exception {
		// A port nothing listens on, so the connection is refused.
		connect("http://127.0.0.1:" + HttpManagerTest.freePort());
		until(500, () -> has("ProcessOnDisconnectWithError", 1));
		// The error is reported as a one-entry JSON array, and the engine never sees
		// ProcessOnConnect.
		assertEquals(1, new JSONArray((String) last("ProcessOnDisconnectWithError").args[0]).length());
		assertNull(last("ProcessOnConnect"));
	}
}
