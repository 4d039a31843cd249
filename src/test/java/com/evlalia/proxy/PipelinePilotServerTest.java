/*
 * Checks that PipelinePilotServer.checkEmptyStringArray turns null or a lone empty string into an
 * empty array, and passes other arrays through.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PipelinePilotServerTest {

	@Test
	void checkEmptyStringArrayGivesNoNull() {
		assertArrayEquals(new String[0], PipelinePilotServer.checkEmptyStringArray(null));
		assertArrayEquals(new String[0], PipelinePilotServer.checkEmptyStringArray(new String[] {""}));
		String[] kept = {"", "a"};
		// The second element is non-empty, so the very same instance must come back, which
		// assertSame checks.
		assertSame(kept, PipelinePilotServer.checkEmptyStringArray(kept));
	}
}
