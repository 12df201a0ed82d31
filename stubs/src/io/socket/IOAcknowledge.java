/* Stand-in for the old socket.io client's acknowledge callback: not the real library, just enough for this app to run. */
package io.socket;

public interface IOAcknowledge {
	void ack(Object... args);
}
