/*
 * Wraps an HTTPS connection and passes each interface call straight to it, so return values and
 * IOExceptions come from the wrapped object. Callers keep the usual HTTP order: set the request
 * method and properties first, because reading the response or opening an input stream connects
 * it.
 */
package PelbeRa.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SecurityInfo;

public class https implements HttpsConnection {

	/**
	 * Set once in the constructor and used by every method.
	 */
	private HttpsConnection connection;

	/**
	 * Protected, so only subclasses and classes in this package can create the wrapper.
	 */
	protected https(HttpsConnection connection, int urlLength) {
		this.connection = connection;
	}

	public int getPort() {
		return connection.getPort();
	}

	public SecurityInfo getSecurityInfo() throws IOException {
		return connection.getSecurityInfo();
	}

	public String getURL() {
		return connection.getURL();
	}

	public String getProtocol() {
		return connection.getProtocol();
	}

	public String getHost() {
		return connection.getHost();
	}

	public String getFile() {
		return connection.getFile();
	}

	public String getRef() {
		return connection.getRef();
	}

	public String getQuery() {
		return connection.getQuery();
	}

	public String getRequestMethod() {
		return connection.getRequestMethod();
	}

	/**
	 * Works only before the connection is connected; after that the wrapped connection throws
	 * IOException.
	 */
	public void setRequestMethod(String method) throws IOException {
		connection.setRequestMethod(method);
	}

	public String getRequestProperty(String key) {
		return connection.getRequestProperty(key);
	}

	public void setRequestProperty(String key, String value) throws IOException {
		connection.setRequestProperty(key, value);
	}

	/**
	 * Sends the request if it has not been sent yet, so all request setup must come before this
	 * call.
	 */
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	public long getExpiration() throws IOException {
		return connection.getExpiration();
	}

	public long getDate() throws IOException {
		return connection.getDate();
	}

	public long getLastModified() throws IOException {
		return connection.getLastModified();
	}

	public String getHeaderField(String name) throws IOException {
		return connection.getHeaderField(name);
	}

	/**
	 * Returns def when the header is missing or is not a number.
	 */
	public int getHeaderFieldInt(String name, int def) throws IOException {
		return connection.getHeaderFieldInt(name, def);
	}

	public long getHeaderFieldDate(String name, long def) throws IOException {
		return connection.getHeaderFieldDate(name, def);
	}

	/**
	 * Takes a zero-based index and returns null past the last header, so pairing it with
	 * getHeaderFieldKey walks every header.
	 */
	public String getHeaderField(int n) throws IOException {
		return connection.getHeaderField(n);
	}

	public String getHeaderFieldKey(int n) throws IOException {
		return connection.getHeaderFieldKey(n);
	}

	public String getType() {
		return connection.getType();
	}

	public String getEncoding() {
		return connection.getEncoding();
	}

	/**
	 * Is -1 when the length is unknown.
	 */
	public long getLength() {
		return connection.getLength();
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

	/**
	 * Streams already opened from the connection stay usable until they are closed themselves.
	 */
	public void close() throws IOException {
		connection.close();
	}
}
