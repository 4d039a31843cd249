/*
 * Checks how ComponentInfo derives a short name from a full name: it keeps the text after the last
 * slash or backslash, the whole string when there is no separator, and null when the full name is
 * null.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evlalia.webservices.stubs.jaxrpc.ComponentInfo2;

import org.junit.jupiter.api.Test;

class ComponentInfoTest {

	private static String nameOf(String fullName) {
		return new ComponentInfo(new ComponentInfo2(fullName, "", "", "", null), null).getName();
	}

	@Test
	void nameDropsTheFolderPath() {
		assertEquals("Run", nameOf("Protocols/Web/Run"));
		assertEquals("Run", nameOf("Protocols\\Web\\Run"));
		assertEquals("Run", nameOf("Run"));
		// A trailing slash does not give an empty name; the full string comes back unchanged.
		assertEquals("Protocols/Web/", nameOf("Protocols/Web/"));
		assertNull(nameOf(null));
	}
}
