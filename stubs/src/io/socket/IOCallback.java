/* Stand-in for the old socket.io client's callback interface: not the real library, just enough for this app to run. */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
	void on(String event, IOAcknowledge ack, Object... args);

	void onConnect();

	void onDisconnect();

	void onError(SocketIOException socketIOException);

	void onMessage(String data, IOAcknowledge ack);

	void onMessage(JSONObject json, IOAcknowledge ack);

	void onOffline();

	void onOnline();
}
