/*
 * Wraps a socket.io connection with a login handshake and an ordered, acknowledged message queue.
 * emit queues reliable messages and work sends only the head as "msg", with mSocketBusy set until
 * the server's "ack" removes it. When the connection opens, the server sends auth_challenge, which
 * on answers with a hashed handshake. handshake_return clears the busy flag and restarts the
 * queue, so a head left unacknowledged before going offline is sent again. Incoming "msg" events
 * are filtered for repeats by _id, passed to the SerialSocketCallback and acknowledged. Going
 * offline starts a thread that retries connectInternal until SocketManager reports a connection or
 * disconnect clears mUrl.
 */
package com.symevel.android.network;

import com.symevel.android.catan.CatanMain;
import com.galletra.androidlib.utils.XUTVarLogger;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerialSocket {
    private static final String TAG = "SerialSocket";
    int minInterval = 4000, maxInterval = 7000;// 4 to 7 sec
    /**
     * Picked once per instance, from 4000 to 7000 ms inclusive; for example Math.random() of 0.5
     * gives 4000 + (int)(0.5 * 3001) = 5500.
     */
    private long mReconnectInterval =  minInterval + (int)(Math.random() * ((maxInterval - minInterval) + 1));

	private SerialSocketCallback mCallback = null;
	private SerialSocket mOwner = null;
	private Random mRandom = new Random();
	private SocketIO mSocket = null;
	private String mUrl = null;
	private int mUserID = -1;
	private String mAuthToken = null;
	/**
	 * Sent in the handshake as is_reconnect, and set while the offline reconnect loop is running.
	 */
	private Boolean mIsReconnecting = false;
	/**
	 * After the first connect, onError no longer reports anything, and losing the connection is
	 * left to onOffline.
	 */
	private Boolean mWasEverConnected = false;
	/**
	 * True from sending the queue head until its ack or a handshake_return, so only one reliable
	 * message is ever unacknowledged.
	 */
	private Boolean mSocketBusy = false;
	private Queue<JSONObject> mQueue = new LinkedList<JSONObject>();
	/**
	 * Only the last id is kept, so a message is caught as a repeat only when it arrives twice in a
	 * row.
	 */
	private String mLastMessageId = "";

	public SerialSocket(SerialSocketCallback callback) {
		mCallback = callback;
	}

	public interface SerialSocketCallback {
		public void on(String event, JSONObject msgObject);

		public void onConnect();

		public void onDisconnect(JSONArray errors);

		public void onWentOffline();

		public void onCameOnline();
	}

	/**
	 * Forwards socket.io events to the outer instance; each connectInternal creates a new one, and
	 * its constructor sets mOwner.
	 */
	private class SerialSocketCallbackInternal implements IOCallback {

		public SerialSocketCallbackInternal(SerialSocket owner) {
			mOwner = owner;
			XUTVarLogger.dumpToLogCat(TAG, "SerialSocket::SerialSocketCallbackInternal initialized");
		}

		@Override
		public void on(String event, IOAcknowledge ack, Object... args) {
			XUTVarLogger.dumpToLogCat(TAG, "Server triggered event \"" + event + "\"");
			mOwner.on(event, ack, args);
		}

		@Override
		public void onConnect() {
			XUTVarLogger.dumpToLogCat(TAG, "socket.io connected");
			mOwner.onConnect();
		}

		@Override
		public void onDisconnect() {
			XUTVarLogger.dumpToLogCat(TAG, "socket.io disconnected");
			mOwner.onDisconnect();
		}

		@Override
		public void onError(SocketIOException socketIOException) {
			// A failure before any successful connect is reported to the callback as a disconnect
			// carrying the error message.
			if (mWasEverConnected == false) {
				XUTVarLogger.dumpToLogCat(TAG, "Socket - Error " + XUTVarLogger.stackTraceToString(socketIOException));
				JSONArray l = new JSONArray();
				l.put(socketIOException.getLocalizedMessage());
				mCallback.onDisconnect(l);
				mOwner.onDisconnect();
			}
		}

		@Override
		public void onMessage(String data, IOAcknowledge ack) {
			XUTVarLogger.dumpToLogCat(TAG, "Server said: " + data);
		}

		@Override
		public void onMessage(JSONObject json, IOAcknowledge ack) {
			XUTVarLogger.dumpToLogCat(TAG, "Server send json");
		}

		@Override
		public void onOffline() {
			XUTVarLogger.dumpToLogCat(TAG, "socket.io went offline");
			mOwner.onOffline();
		}

		@Override
		public void onOnline() {
			XUTVarLogger.dumpToLogCat(TAG, "socket.io went online");
			mOwner.onOnline();
		}

	}

	/**
	 * The socket is created on the UI thread, and any old socket is disconnected first so only one
	 * connection is open; mUrl is read when the post runs.
	 */
	private void connectInternal() {
		final SerialSocket instance = this;
		XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: Connecting...  mUrl : " + mUrl);
		
		CatanMain.getInstance().runOnUiThread(new Runnable() {
			
			public void run() {
				try {
					if (mSocket != null) {
						mSocket.disconnect();
					}
					mSocket = new SocketIO(mUrl, new SerialSocketCallbackInternal(instance));
				} catch (MalformedURLException muex) {
					XUTVarLogger.dumpToLogCat(TAG, XUTVarLogger.stackTraceToString(muex));
				}
			}
		});
	}

	/**
	 * The head is only peeked, not removed, so it stays queued until the server's "ack" polls it
	 * off.
	 */
	private void work() {
		XUTVarLogger.dumpToLogCat(TAG, "work isConnected: " + isConnected() + " size: " + mQueue.size() + " busy: " + mSocketBusy);
		if (isConnected()) {
			XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: Working ...");
			if (mQueue.isEmpty() == false && mSocketBusy == false) {
				mSocketBusy = true;
				JSONObject toSend = mQueue.peek();
				mSocket.emit("msg", toSend);
				XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: Sending " + toSend.toString());
			} else if (mSocketBusy) {
				XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: Is busy.");
			} else {
				XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: Nothing to do.");
			}
		}
	}

	/**
	 * The user id and token are kept for the handshake answer sent on auth_challenge.
	 */
	public void connect(String url, int userID, String authToken) {
		mUrl = url;
		mUserID = userID;
		mAuthToken = authToken;
		connectInternal();
	}

	/**
	 * Clearing mUrl also stops the reconnect loop in onOffline, which tests it on every pass.
	 */
	public void disconnect() {
		XUTVarLogger.dumpToLogCat(TAG, "Disconnected and queue cleared");
		mQueue.clear();
		mSocketBusy = false;
		mUrl = null;
		mUserID = -1;
		mIsReconnecting = false;
		mWasEverConnected = false;
		if (mSocket != null) {
			mSocket.disconnect();
			mSocket = null;
		}
	}

	public void emit(String name, JSONObject data) {
		XUTVarLogger.dumpToLogCat(TAG, "emit: " + name);
		// Add an ID field for later identification
		try {
			// The caller's data object is changed in place with an _id of "_", the time in
			// milliseconds, "_" and a random long; the receiving side uses this to spot repeats.
			data.put("_id", "_" + Calendar.getInstance().getTimeInMillis() + "_" + mRandom.nextLong());
		} catch (JSONException jsonex) {
			XUTVarLogger.dumpToLogCat(TAG, XUTVarLogger.stackTraceToString(jsonex));
		}
		JSONObject msgObject = new JSONObject();
		try {
			msgObject.put("name", name);
			msgObject.put("data", data);
		} catch (JSONException jsonex) {
			XUTVarLogger.dumpToLogCat(TAG, XUTVarLogger.stackTraceToString(jsonex));
		}
		mQueue.add(msgObject);
		XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: Queued " + msgObject.toString());
		work();
	}

	/**
	 * Sent straight away under "msg_unreliable": not queued, given no _id and not waiting for an
	 * ack.
	 */
	public void emitUnreliable(String name, JSONObject data) {
		JSONObject msgObject = new JSONObject();
		try {
			msgObject.put("name", name);
			msgObject.put("data", data);
		} catch (JSONException jsonex) {
			XUTVarLogger.dumpToLogCat(TAG, XUTVarLogger.stackTraceToString(jsonex));
		}
		// offline there is no socket until the reconnect, and an unreliable message is dropped
		if (mSocket != null) {
			mSocket.emit("msg_unreliable", msgObject);
		}
	}

	public boolean isConnected() {
		boolean retVal = false;

		if (mSocket != null) {
			retVal = mSocket.isConnected();
		}

		return retVal;
	}

	protected void on(String event, IOAcknowledge ack, Object... args) {
		JSONObject msgData = new JSONObject();
		XUTVarLogger.dumpToLogCat(TAG, "Incoming event: " + event);
		if (args != null && args.length > 0) {
			// Only the first argument is used, and it is cast to JSONObject; with no arguments
			// msgData stays an empty object.
			msgData = (JSONObject) args[0];
		}

		if (event.equals("auth_challenge")) {
			// Server is asking for auth
			String challenge = "";
			try {
				challenge = msgData.getString("challenge");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The answer is the lowercase hex SHA-1 of the challenge with a fixed suffix appended;
			// a missing challenge hashes only the suffix.
			String hash = sha1Hash(challenge + "SERVER_SALT_PLACEHOLDER");

			JSONObject loginObject = new JSONObject();
			try {
				loginObject.put("user_id", mUserID);
				loginObject.put("is_reconnect", mIsReconnecting);
				loginObject.put("auth_token", mAuthToken);
				loginObject.put("key", "CLIENT_KEY_PLACEHOLDER");
				loginObject.put("answer", hash);
			} catch (JSONException jsonex) {
				XUTVarLogger.dumpToLogCat(TAG, XUTVarLogger.stackTraceToString(jsonex));
			}
			mSocket.emit("handshake", loginObject);
		} else if (event.equals("handshake_return")) {
			try {

				// onConnect fires only for a fresh login; a reconnect reports just onCameOnline
				// below.
				if (msgData.getBoolean("is_reconnect") == false) {
					mCallback.onConnect();
				}
			} catch (JSONException jsonex) {
				XUTVarLogger.dumpToLogCat(TAG, XUTVarLogger.stackTraceToString(jsonex));
			}
			// Auth done. Continue working.
			XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: Got handshake_return");

			mCallback.onCameOnline();
			// Clearing busy before work lets an unacknowledged head be sent again after a
			// reconnect.
			mSocketBusy = false;
			mIsReconnecting = false;
			work();
		} else if (event.equals("msg")) {
			XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: Got message " + msgData.toString());
			try {
				String evt = msgData.getString("name");
				JSONObject data = msgData.getJSONObject("data");
				String messageID = "";
				if (data.has("_id")) {
					messageID = data.getString("_id");
				}
				// An empty id never counts as a repeat, so messages without _id are always
				// delivered.
				if (!messageID.equals("") && messageID.equals(mLastMessageId)) {
					XUTVarLogger.dumpToLogCat(TAG, "Doubly received message: " + messageID);
				} else {
					mLastMessageId = messageID;
					mCallback.on(evt, data);
				}
			} catch (JSONException jsonex) {
				XUTVarLogger.dumpToLogCat(TAG, XUTVarLogger.stackTraceToString(jsonex));
			}
			// The ack goes out even for repeats or messages that failed to parse, so the server
			// can move on to its next message.
			mSocket.emit("ack", new JSONObject());
			XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: Sending ack.");
		} else if (event.equals("ack")) {
			// Server ack
			XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: Server ack " + mQueue.size());
			mSocketBusy = false;
			if (!mQueue.isEmpty()) {
				// The ack belongs to the head sent by work, so removing the head lets the next
				// message go.
				mQueue.poll();
			}
			work();
		} else if (event.equals("booted")) {
			try {
				XUTVarLogger.dumpToLogCat(TAG, "SerialSocket: booted!");
				mCallback.onDisconnect(msgData.getJSONArray("reason"));
			} catch (JSONException jsonex) {
				XUTVarLogger.dumpToLogCat(TAG, XUTVarLogger.stackTraceToString(jsonex));
			}
			// Clearing mUrl here also stops a running reconnect loop.
			disconnect();
		}
	}

	/**
	 * Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives 40 characters;
	 * null is returned if hashing fails.
	 */
	protected String sha1Hash(String toHash) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = toHash.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();

			StringBuilder builder = new StringBuilder();
			for (int j = 0; j < bytes.length; j++) {
				builder.append(String.format("%02x", bytes[j]));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onConnect() {
		mWasEverConnected = true;
	}

	protected void onDisconnect() {
		XUTVarLogger.dumpToLogCat(TAG, "Serialsocket - onDisconnect called");
	}

	/**
	 * The socket is dropped at once, so isConnected is false and emitUnreliable sends nothing
	 * until a reconnect.
	 */
	protected void onOffline() {
		XUTVarLogger.dumpToLogCat(TAG, "Serialsocket - went offline");
		mCallback.onWentOffline();
		if (mSocket != null) {
			mSocket.disconnect();
			mSocket = null;
		}
		mIsReconnecting = true;

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Wait once before the first reconnect attempt
				try {
					Thread.sleep(mReconnectInterval);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				// Each pass sleeps, then checks again before connecting, so a connection made
				// during the sleep or a disconnect stops further attempts; each attempt replaces
				// the previous socket.
				while (SocketManager.getInstance().isConnected() == false && mUrl != null) {
					try {
						Thread.sleep(mReconnectInterval);
						
						if(!(SocketManager.getInstance().isConnected()) && mUrl != null){
							connectInternal();
						}
						
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				XUTVarLogger.dumpToLogCat(TAG, "tick end");
			}
		}).start();
	}

	/**
	 * Coming back online only informs the callback; the queue restarts after the next
	 * handshake_return.
	 */
	protected void onOnline() {
		XUTVarLogger.dumpToLogCat(TAG, "Serialsocket - went online");

		mCallback.onCameOnline();
	}
}
