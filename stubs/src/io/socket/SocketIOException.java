/* Stand-in for the old socket.io client's error type: not the real library, just enough for this app to run. */
package io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
