/*
 * Unit-tests local Job state without a server: the three blocking flags are set and cleared
 * independently, the poll interval starts at 500 ms and is never below 100 ms, and setOutputFile
 * keeps only the file name under $(RunDirectory).
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JobTest {

	@Test
	void blockingFlagsAreSetAndClearedIndependently() {
		// No server or component info is given, so the calls here touch only fields held in the
		// Job.
		Job job = new Job(null, "P", null);
		job.setReleaseBlockingJobUponCompletion(true);
		job.setContinueBlockingJobAfterTimeout(true);
		job.setReturnBlockingJobUrlContentAsData(true);
		job.setContinueBlockingJobAfterTimeout(false);
		assertTrue(job.getReleaseBlockingJobUponCompletion());
		assertFalse(job.getContinueBlockingJobAfterTimeout());
		assertTrue(job.getReturnBlockingJobUrlContentAsData());
		job.setReleaseBlockingJobUponCompletion(false);
		assertFalse(job.getReleaseBlockingJobUponCompletion());
		assertTrue(job.getReturnBlockingJobUrlContentAsData());
	}

	@Test
	void pollIntervalHasAFloor() {
		Job job = new Job(null, "P", null);
		assertEquals(500, job.getPollIntervalMillis());
		job.setPollIntervalMillis(20);
		// 20 is below the floor, so it is raised to 100; 250 is kept as given.
		assertEquals(100, job.getPollIntervalMillis());
		job.setPollIntervalMillis(250);
		assertEquals(250, job.getPollIntervalMillis());
	}

	@Test
	void outputFileDropsDirectories() {
		Job job = new Job(null, "P", null);
		job.setOutputFile("Out", "some/dir/result.txt");
		// "some/dir/result.txt" becomes "$(RunDirectory)/result.txt": the directories are dropped
		// and the run folder token is prefixed.
		assertArrayEquals(new String[] {"$(RunDirectory)/result.txt"}, job.getParameterValue("Out"));
	}
}
