/* Stand-in for the old socket.io client's SocketIO connection: not the real library; it hands on to socket.io-client's io.socket.client.Socket. */
package io.socket;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class SocketIO {
	private final Socket mSocket;
	private final IOCallback mCallback;
	private volatile boolean mWasConnected = false;
	private volatile boolean mClosed = false;

	/* Connects at once; no automatic reconnect (the caller reconnects with a new instance). A url that isn't one (null too) is a MalformedURLException. */
	public SocketIO(String url, IOCallback callback) throws MalformedURLException {
		mCallback = callback;
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnection = false;
		options.auth = new HashMap<String, String>(); // sends {} with the namespace connect
		try {
			mSocket = IO.socket(new URL(url).toURI(), options);
		} catch (URISyntaxException e) {
			MalformedURLException m = new MalformedURLException(e.getMessage());
			m.initCause(e);
			throw m;
		}
		mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				if (mClosed) return;
				mWasConnected = true;
				mCallback.onConnect();
			}
		});
		mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				if (mClosed) return;
				mCallback.onDisconnect();
				if (mWasConnected) mCallback.onOffline();
			}
		});
		mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			public void call(Object... args) {
				if (mClosed) return;
				Object a = args.length > 0 ? args[0] : null;
				mCallback.onError(new SocketIOException(a instanceof Throwable ? ((Throwable) a).getMessage() : String.valueOf(a),
						a instanceof Throwable ? (Throwable) a : null));
			}
		});
		mSocket.onAnyIncoming(new Emitter.Listener() {
			public void call(Object... args) {
				if (mClosed || args.length == 0) return;
				String event = String.valueOf(args[0]);
				Object[] rest = Arrays.copyOfRange(args, 1, args.length);
				IOAcknowledge ack = null;
				if (rest.length > 0 && rest[rest.length - 1] instanceof Ack) {
					final Ack a = (Ack) rest[rest.length - 1];
					ack = new IOAcknowledge() {
						public void ack(Object... ackArgs) {
							a.call(ackArgs);
						}
					};
					rest = Arrays.copyOf(rest, rest.length - 1);
				}
				if (event.equals("message")) {
					Object m = rest.length > 0 ? rest[0] : null;
					if (m instanceof JSONObject) mCallback.onMessage((JSONObject) m, ack);
					else mCallback.onMessage(String.valueOf(m), ack);
				} else {
					mCallback.on(event, ack, rest);
				}
			}
		});
		mSocket.connect();
	}

	public void emit(String event, Object... args) {
		mSocket.emit(event, args);
	}

	public boolean isConnected() {
		return !mClosed && mSocket.connected();
	}

	/* Closes without calling back: only losses the caller did not ask for are reported. */
	public void disconnect() {
		mClosed = true;
		mSocket.disconnect();
	}
}
