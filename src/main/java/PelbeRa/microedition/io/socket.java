package PelbeRa.microedition.io;

import javax.microedition.io.SocketConnection;

public class socket implements SocketConnection {

	private SocketConnection connection;

	/**
	 * Wraps an existing socket connection; every getter and setter below forwards to it unchanged,
	 * and urlLength is not kept.
	 */
	socket(SocketConnection socketCon, int urlLength) {
		this.connection = socketCon;
	}

	public int getLocalPort() {
		return connection.getLocalPort();
	}

	public int getPort() {
		return connection.getPort();
	}

	/**
	 * The option byte goes to the wrapped connection as is, with no check of its range.
	 */
	public int getSocketOption(byte option) {
		return connection.getSocketOption(option);
	}

	public String getAddress() {
		return connection.getAddress();
	}

	public String getLocalAddress() {
		return connection.getLocalAddress();
	}

	public void setSocketOption(byte option, int value) {
		connection.setSocketOption(option, value);
	}
}
