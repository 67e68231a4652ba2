package unnamed;

import PelbeRa.microedition.io.Connector;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Manages network connections (HTTP or socket) with pooled connection slots.
 * 
 * All connections are managed through a fixed-size connection pool.
 * Instances of this class are thread-safe for slot management but individual
 * connections should be managed by single threads.
 */

public final class ConnectionManager {
	// Internal constants
	private static final String CONNECTION_ERROR = "CONN_MAN";
	/**
	 * At most 5 connections can be open at once; the next open throws IOException until a slot is
	 * released.
	 */
	private static final int MAX_CONNECTIONS = 5;
	private static final int INVALID_CONNECTION_ID = -1;
	
	// Pool of connection objects
	private StreamConnection[] connectionPool;
	
	// Lock for slot allocation
	private Object poolLock;
	
	// Array indicating which connection slots are in use
	private boolean[] slotInUse;
	
	// Error event sink for logging/reporting problems
	private EventSink errorSink;
	
	/**
	 * Initialize connection manager with an error sink for logging problems.
	 */
	public ConnectionManager(EventSink errorSink) {
		// connectionPool and slotInUse are parallel arrays indexed by slot id.
		this.connectionPool = new StreamConnection[MAX_CONNECTIONS];
		this.poolLock = new Object();
		this.slotInUse = new boolean[MAX_CONNECTIONS];
		this.errorSink = errorSink;
	}
	
	/**
	 * Open an HTTP connection to the specified URL.
	 * Returns a connection slot ID on success.
	 * Throws IOException if no slot available or connection fails.
	 */
	public final int openHttp(String url) throws IOException {
		// Allocate a slot from the pool
		int slot = allocateSlot();
		// A full pool surfaces as IOException("CONN_MAN"), the same error as a bad slot.
		if (slot < 0) {
			throw new IOException(CONNECTION_ERROR);
		}
		
		try {
			// Create HTTP connection for write/read operations
			this.connectionPool[slot] = (HttpConnection) Connector.open(url, 3);
			return slot;
		} catch (IOException e) {
			// Release slot on error
			releaseSlot(slot);
			throw e;
		} catch (RuntimeException e) {
			// Release slot on a security error, a malformed URL or a connection that is not HTTP
			releaseSlot(slot);
			throw e;
		}
	}
	
	/**
	 * Set HTTP request header for the specified connection.
	 */
	public final void setHeader(int slot, String key, String value) {
		try {
			getHttpConnection(slot).setRequestProperty(key, value);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Set HTTP method to POST for the specified connection.
	 */
	public final void setPostMethod(int slot) {
		try {
			getHttpConnection(slot).setRequestMethod(HttpConnection.POST);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Open socket connection to host:port.
	 * Returns a connection slot ID on success.
	 * Throws IOException if no slot available or connection fails.
	 */
	public final int openSocket(String host, int port) throws IOException {
		// Allocate a slot from the pool
		int slot = allocateSlot();
		if (slot < 0) {
			throw new IOException(CONNECTION_ERROR);
		}
		
		try {
			// Format socket URL for J2ME
			StringBuffer urlBuilder = new StringBuffer();
			urlBuilder.append("socket://");
			urlBuilder.append(host);
			urlBuilder.append(':');
			urlBuilder.append(port);
			
			// Open socket read/write with timeout exceptions enabled
			StreamConnection conn = (StreamConnection) Connector.open(urlBuilder.toString(), 3, true);
			
			// A null connection is treated as a failure so the slot does not stay reserved with no
			// connection.
			if (conn == null) {
				releaseSlot(slot);
				throw new IOException("NULL");
			} else {
				this.connectionPool[slot] = conn;
			}
			
			return slot;
		} catch (IllegalArgumentException e) {
			// Invalid socket URL parameter
			releaseSlot(slot);
			// Each failure type is logged with its own pair of codes and then rethrown unchanged.
			this.errorSink.logEvent((short) 5, (short) 127, e.getMessage());
			throw e;
		} catch (InterruptedIOException e) {
			// Connection timeout
			releaseSlot(slot);
			this.errorSink.logEvent((short) 4, (short) 128, e.getMessage());
			throw e;
		} catch (IOException e) {
			// General connection error
			releaseSlot(slot);
			this.errorSink.logEvent((short) 5, (short) 40, e.getMessage());
			throw e;
		} catch (SecurityException e) {
			// Security violation
			releaseSlot(slot);
			throw e;
		}
	}
	
	/**
	 * Close connection at the specified slot.
	 * After closing, the slot becomes available for reuse.
	 */
	public final void closeConnection(int slot) {
		// Closing an invalid or already released slot does nothing, so calling close twice is
		// harmless.
		if (!isOpen(slot)) {
			return;
		}
		
		try {
			this.connectionPool[slot].close();
		} catch (IOException e) {
			// Silent failure on close
		} finally {
			// Always release slot even if close fails
			releaseSlot(slot);
		}
	}
	
	/**
	 * Open data input stream for the connection at the specified slot.
	 */
	public final DataInputStream openInputStream(int slot) throws IOException {
		if (!isOpen(slot)) {
			throw new IOException(CONNECTION_ERROR);
		}
		
		return this.connectionPool[slot].openDataInputStream();
	}
	
	/**
	 * Open output stream for the connection at the specified slot.
	 */
	public final OutputStream openOutputStream(int slot) throws IOException {
		if (!isOpen(slot)) {
			throw new IOException(CONNECTION_ERROR);
		}
		
		return this.connectionPool[slot].openOutputStream();
	}
	
	/**
	 * Get HTTP response code.
	 */
	public final int getResponseCode(int slot) {
		try {
			return getHttpConnection(slot).getResponseCode();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Get content length of HTTP response.
	 */
	public final long getContentLength(int slot) {
		return getHttpConnection(slot).getLength();
	}
	
	/**
	 * Get HttpConnection object for the specified slot.
	 * Ensures slot is open and is an HTTP connection.
	 */
	private HttpConnection getHttpConnection(int slot) {
		if (isOpen(slot) && this.connectionPool[slot] instanceof HttpConnection) {
			return (HttpConnection) this.connectionPool[slot];
		}
		// The IOException escapes without being declared, so callers that expect it must catch
		// IOException themselves.
		throw sneakyThrow(new IOException(CONNECTION_ERROR));
	}
	
	/**
	 * Release a connection slot for reuse.
	 * Sets slot to null and marks it as available.
	 */
	private void releaseSlot(int slot) {
		synchronized (this.poolLock) {
			this.connectionPool[slot] = null;
			this.slotInUse[slot] = false;
		}
	}
	
	/**
	 * Allocate an available connection slot.
	 * Returns the slot index or -1 if all slots are in use.
	 * Thread-safe.
	 */
	private int allocateSlot() {
		synchronized (this.poolLock) {
			int allocatedSlot = INVALID_CONNECTION_ID;
			// Takes the lowest free index; the loop stops at the first free slot it claims.
			for (int i = 0; i < this.slotInUse.length && allocatedSlot < 0; i++) {
				if (!this.slotInUse[i]) {
					this.slotInUse[i] = true;
					allocatedSlot = i;
				}
			}
			return allocatedSlot;
		}
	}
	
	/**
	 * Check if a connection slot is currently open.
	 * Returns true if slot is valid and has an active connection.
	 */
	private boolean isOpen(int slot) {
		// The bounds check lets -1 and other unset ids count as "not open" instead of throwing.
		return slot >= 0 && slot < this.connectionPool.length && this.connectionPool[slot] != null;
	}
	
	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
