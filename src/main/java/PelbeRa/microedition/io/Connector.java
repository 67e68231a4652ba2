/*
 * Opens connections through javax.microedition.io.Connector with the same three overloads and the
 * same exceptions, so a caller only swaps the class name. Each result goes through wrap, and the
 * wrappers it builds are given the URL's length rather than the URL itself.
 */
package PelbeRa.microedition.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SocketConnection;

public class Connector {

	private Connector() {
	}

	public static Connection open(String url) throws IOException {
		return wrap(javax.microedition.io.Connector.open(url), url);
	}

	public static Connection open(String url, int mode) throws IOException {
		return wrap(javax.microedition.io.Connector.open(url, mode), url);
	}

	public static Connection open(String url, int mode, boolean timeouts) throws IOException {
		return wrap(javax.microedition.io.Connector.open(url, mode, timeouts), url);
	}

	/**
	 * Https and socket connections come back in their wrappers, anything else as it is.
	 */
	private static Connection wrap(Connection connection, String url) {
		// The order of the two checks only matters for an object that implements both interfaces;
		// such an object becomes an https.
		if (connection instanceof HttpsConnection) {
			return new https((HttpsConnection) connection, url.length());
		}
		if (connection instanceof SocketConnection) {
			return new socket((SocketConnection) connection, url.length());
		}
		return connection;
	}
}
