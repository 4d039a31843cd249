/*
 * Checks how Shortcut parses its descriptor string, and that a descriptor without the expected
 * brackets throws PipelinePilotException.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ShortcutTest {

	@Test
	void descriptorGivesNamePathAndPackage() throws Exception {
		// The descriptor reads name<path>;<package>;, so Data, C:/shared/data and chem come out.
		Shortcut s = new Shortcut("Data<C:/shared/data>;<chem>;");
		assertEquals("Data", s.getName());
		assertEquals("C:/shared/data", s.getPath());
		assertEquals("chem", s.getPackageName());
	}

	@Test
	void malformedDescriptorIsRefused() {
		// Plain semicolons without angle brackets are refused.
		assertThrows(PipelinePilotException.class, () -> new Shortcut("Data;/shared/data;chem"));
	}
}
