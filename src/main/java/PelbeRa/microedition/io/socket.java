/*
 * Wraps a socket connection and passes each interface call straight to it, returning its results
 * and passing on its IOExceptions.
 */
package PelbeRa.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

public class socket implements SocketConnection {

	private SocketConnection connection;

	/**
	 * Package-private, so only code in this package can create the wrapper.
	 */
	socket(SocketConnection connection, int urlLength) {
		this.connection = connection;
	}

	public int getLocalPort() throws IOException {
		return connection.getLocalPort();
	}

	public int getPort() throws IOException {
		return connection.getPort();
	}

	public int getSocketOption(byte option) throws IOException {
		return connection.getSocketOption(option);
	}

	public String getAddress() throws IOException {
		return connection.getAddress();
	}

	public String getLocalAddress() throws IOException {
		return connection.getLocalAddress();
	}

	/**
	 * The option is one of the SocketConnection constants such as DELAY, LINGER, KEEPALIVE, RCVBUF
	 * or SNDBUF, and the wrapped connection decides whether to accept the value.
	 */
	public void setSocketOption(byte option, int value) throws IOException {
		connection.setSocketOption(option, value);
	}

	public InputStream openInputStream() throws IOException {
		return connection.openInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return connection.openDataInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return connection.openOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return connection.openDataOutputStream();
	}

	public void close() throws IOException {
		connection.close();
	}
}
