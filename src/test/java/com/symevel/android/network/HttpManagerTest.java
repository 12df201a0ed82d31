/*
 * Sends the engine's HTTP requests, made through NativeInterface.request, to a local com.sun
 * HttpServer and checks both what the server receives and what reaches the engine as
 * ProcessResponse. The handler records each request in mGot, answers with JSON naming the path
 * (404 for /missing), and holds /slow paths until mGate is released, so a test can decide the
 * order in which answers arrive. Answers come back on other threads, so until polls, idling the
 * main looper between checks until the expected calls are there.
 */
package com.symevel.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.ShadowNativeInterface.callsOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import opengl.scenes.NativeInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameHost;
import standin.ShadowNativeInterface;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
	private HttpServer mServer;
	// method, path, query, cookie, authorization, body
	private final List<String[]> mGot = new CopyOnWriteArrayList<String[]>();
	/**
	 * Starts with no permits, so each /slow request blocks until a release or until its
	 * five-second wait ends.
	 */
	private final Semaphore mGate = new Semaphore(0);

	/**
	 * Up to ticks rounds of about 10 ms each, so 500 is about five seconds; it returns quietly on
	 * timeout and leaves the check to the caller.
	 */
	static void until(int ticks, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Binds port 0 and closes it again, giving a port nothing listens on, so a connection to it is
	 * refused.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		ShadowNativeInterface.reset();
		GameHost.start(1280, 720);
		// Port 0 lets the system pick the port, read back through getAddress().
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			mGot.add(new String[] { x.getRequestMethod(), path, x.getRequestURI().getRawQuery(), x.getRequestHeaders().getFirst("Cookie"),
					x.getRequestHeaders().getFirst("Authorization"), new String(x.getRequestBody().readAllBytes(), "UTF-8") });
			try {
				// The timeout keeps a gate that is never released from hanging the handler.
				if (path.startsWith("/slow")) mGate.tryAcquire(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] body = ("{\"at\":\"" + path + "\"}").getBytes("UTF-8");
			x.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		// A pool of threads lets other requests be served while a /slow handler waits.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	@After
	public void tearDown() {
		// Frees any handler still waiting so stop(0) doesn't leave it blocked.
		mGate.release(9);
		mServer.stop(0);
	}

	private void request(int port, String path, String method, int type, String more) {
		// The parameters hold a space and a list to test their encoding; more is spliced in before
		// the closing brace and has to start with a comma.
		NativeInterface.request(("{\"url\":\"http://127.0.0.1:" + port + path + "\",\"method\":\"" + method + "\",\"responsetype\":" + type
				+ ",\"dirty\":false,\"parameters\":{\"q\":\"a b\",\"list\":[\"x\",\"y\"]}" + more + "}").getBytes());
	}

	private void request(String path, int type) {
		request(mServer.getAddress().getPort(), path, "GET", type, "");
	}

	private static JSONObject response(int i) throws Exception {
		return new JSONObject((String) callsOf("ProcessResponse").get(i).args[0]);
	}

	private static Set<String> params(String s) {
		// Compared as sets, since the order of parameters isn't fixed.
		return new HashSet<String>(Arrays.asList(s.split("&")));
	}

	@Test
	public void requestReachesTheServerAndItsAnswerTheEngine() throws Exception {
		request(mServer.getAddress().getPort(), "/get", "GET", 7,
				",\"cookie\":{\"name\":\"sid\",\"value\":\"42\"},\"Authorization\":{\"auth_name\":\"Bearer\",\"auth_value\":\"t\"}");
		until(500, () -> callsOf("ProcessResponse").size() == 1);
		String[] got = mGot.get(0);
		assertEquals("GET", got[0]);
		// A space is sent as "+", and a list as indexed names such as list[0]=x.
		assertEquals(params("q=a+b&list[0]=x&list[1]=y"), params(got[2]));
		assertEquals("sid=42;", got[3]);
		assertEquals("Bearer t", got[4]);
		// The answer is handed to the engine on the GL thread.
		assertTrue(ShadowNativeInterface.last("ProcessResponse").thread.startsWith("GLThread"));
		JSONObject res = response(0);
		assertEquals(200, res.getInt("status"));
		// The request's responsetype is echoed back so the engine can match the answer.
		assertEquals(7, res.getInt("responsetype"));
		assertEquals("{\"at\":\"/get\"}", res.getString("content"));

		request(mServer.getAddress().getPort(), "/post", "POST", 8, "");
		until(500, () -> callsOf("ProcessResponse").size() == 2);
		got = mGot.get(1);
		assertEquals("POST", got[0]);
		// A POST has no query string and carries the same encoded parameters in its body.
		assertNull(got[2]);
		assertEquals(params("q=a+b&list[0]=x&list[1]=y"), params(got[5]));
		assertEquals(8, response(1).getInt("responsetype"));

		// an error status reaches the engine with its body, a URL that can't be reached as status 0
		request("/missing", 9);
		until(500, () -> callsOf("ProcessResponse").size() == 3);
		assertEquals(404, response(2).getInt("status"));
		assertEquals("{\"at\":\"/missing\"}", response(2).getString("content"));
		NativeInterface.request("{\"url\":\"nope:/x\",\"method\":\"GET\",\"responsetype\":10,\"dirty\":false,\"parameters\":{}}".getBytes());
		until(500, () -> callsOf("ProcessResponse").size() == 4);
		// Both the unknown "nope:" scheme and the refused port give status 0, with responsetypes
		// 10 and 11, that is 7 + i for i = 3 and 4.
		request(freePort(), "/gone", "GET", 11, "");
		until(500, () -> callsOf("ProcessResponse").size() == 5);
		for (int i = 3; i < 5; i++) {
			assertEquals(0, response(i).getInt("status"));
			assertEquals(7 + i, response(i).getInt("responsetype"));
		}
		request("/last", 12);
		until(500, () -> callsOf("ProcessResponse").size() == 6);
		assertEquals("{\"at\":\"/last\"}", response(5).getString("content"));
		// Only get, post, missing and last reached the server.
		assertEquals(4, mGot.size());
	}

	@Test
	public void overlappingRequestsKeepTheirOwnAnswersAndDropStaleOnes() throws Exception {
		request("/slow1", 1);
		until(500, () -> mGot.size() == 1);
		request("/fast2", 2);
		// The fast answer of type 2 arrives while slow1 is still held.
		until(500, () -> callsOf("ProcessResponse").size() == 1);
		mGate.release();
		until(500, () -> callsOf("ProcessResponse").size() == 2);
		assertEquals(2, response(0).getInt("responsetype"));
		// slow1's answer still arrives later, with its own type and content.
		assertEquals(1, response(1).getInt("responsetype"));
		assertEquals("{\"at\":\"/slow1\"}", response(1).getString("content"));

		// a newer request of the same type makes the older one's answer stale
		request("/slow3", 3);
		until(500, () -> mGot.size() == 3);
		request("/fast3", 3);
		until(500, () -> callsOf("ProcessResponse").size() == 3);
		mGate.release();
		// Gives slow3's answer about 300 ms to turn up; the count staying at 3 shows it was
		// dropped.
		until(30, () -> callsOf("ProcessResponse").size() > 3);
		assertEquals(3, callsOf("ProcessResponse").size());
		assertEquals("{\"at\":\"/fast3\"}", response(2).getString("content"));
	}
}
