/*
 * Checks that GenerationTimer writes one line per stream call to its output stream, holding the
 * label and then the elapsed time.
 */
package com.evlalia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class GenerationTimerTest {

	// surefire sets debug.timer=true for the tests
	@Test
	void writesElapsedTimeLinesWhenEnabled() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GenerationTimer timer = new GenerationTimer(out);
		timer.start();
		Thread.sleep(20);
		timer.stop();
		timer.streamMillisecondsElapsed("ms: ");
		timer.streamMinutesElapsed("min: ");
		// Each stream call ends its line with the platform separator, so splitting yields exactly
		// two lines.
		String[] lines = out.toString().split(System.getProperty("line.separator"));
		assertEquals(2, lines.length);
		// substring(4) drops the "ms: " label, and a 20 ms sleep must give at least 20.
		assertTrue(Long.parseLong(lines[0].substring(4)) >= 20);
		// About 20 ms rounds down to 0 whole minutes.
		assertEquals("min: 0", lines[1]);
	}
}
