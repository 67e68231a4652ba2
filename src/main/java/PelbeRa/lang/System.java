/*
 * Forwards the clock, system properties and array copying straight to java.lang.System and adds no
 * behaviour of its own; the private constructor leaves only the static calls.
 */
package PelbeRa.lang;

public final class System {

	private System() {
	}

	public static long currentTimeMillis() {
		return java.lang.System.currentTimeMillis();
	}

	public static String getProperty(String key) {
		return java.lang.System.getProperty(key);
	}

	public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
		java.lang.System.arraycopy(src, srcPos, dest, destPos, length);
	}
}
