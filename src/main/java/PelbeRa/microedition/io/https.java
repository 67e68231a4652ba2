package PelbeRa.microedition.io;

import javax.microedition.io.HttpsConnection;

public class https implements HttpsConnection {

	private HttpsConnection connection;

	/**
	 * Wraps an existing connection and forwards to it; urlLength is not kept.
	 */
	protected https(HttpsConnection HttpsCon, int urlLength) {
		this.connection = HttpsCon;
	}

	public int getPort() {
		return connection.getPort();
	} 
}
