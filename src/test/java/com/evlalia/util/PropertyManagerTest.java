/*
 * Reads test.* values through the PropertyManager singleton, checking each typed getter on
 * present, missing and unparsable keys.
 */
package com.evlalia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PropertyManagerTest {

	@Test
	void readsEvlaliaPropertiesThroughTypedGetters() {
		PropertyManager pm = PropertyManager.getInstance();
		assertEquals("hello", pm.getProperty("test.text"));
		assertEquals(42, pm.getIntegerValue("test.count", 7));
		assertEquals(Integer.valueOf(42), pm.getInteger("test.count"));
		// test.text holds "hello", which is not a number, so the default 7 comes back.
		assertEquals(7, pm.getIntegerValue("test.text", 7));
		assertEquals(7, pm.getIntegerValue("test.missing", 7));
		// Missing keys give null from the boxed getters but the default from the ...Value forms.
		assertNull(pm.getInteger("test.missing"));
		assertEquals(Double.valueOf(2.5), pm.getDouble("test.ratio"));
		assertEquals(1.0, pm.getDoubleValue("test.text", 1.0));
		assertTrue(pm.getBooleanValue("test.flag"));
		// A missing key reads as false.
		assertFalse(pm.getBoolean("test.missing"));
	}
}
