/*
 * Unit-tests JobResult on hand-built maps, without a server: output file values have their
 * $(RunDirectory) token replaced by the run folder URL, and web exports are read whether they are
 * stored as a single String or as a String array.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JobResultTest {

	@Test
	void outputFileTokenIsReplacedByTheRunFolder() {
		Map inputs = new HashMap();
		inputs.put("Out", new String[] {"$(RunDirectory)/a.txt"});
		assertEquals("http://h/jobs/jo/7/a.txt", new JobResult(inputs, new HashMap(), "http://h/jobs/jo/7").getOutputFileValue("Out"));
		// With a null run folder the token is left in place.
		assertEquals("$(RunDirectory)/a.txt", new JobResult(inputs, new HashMap(), null).getOutputFileValue("Out"));
		assertNull(new JobResult(inputs, new HashMap(), "x").getOutputFileValue("Missing"));
	}

	@Test
	void webExportsAreFoundAsStringOrArray() {
		Map results = new HashMap();
		results.put("One", "v");
		results.put("Many", new String[] {"a", "b"});
		results.put("ResultFiles", new String[] {"f1"});
		results.put("Empty", new String[0]);
		JobResult r = new JobResult(new HashMap(), results, null);
		// A single String is returned as a one-element array.
		assertArrayEquals(new String[] {"v"}, r.getWebExportResultArray("One"));
		assertEquals("v", r.getWebExportResult("One"));
		// For an array, the single-value getter returns the first element, so an empty array gives
		// null.
		assertEquals("a", r.getWebExportResult("Many"));
		// The ResultFiles entry is what getResultFiles reads.
		assertArrayEquals(new String[] {"f1"}, r.getResultFiles());
		assertNull(r.getWebExportResult("Empty"));
		assertNull(r.getWebExportResultArray("Missing"));
	}
}
