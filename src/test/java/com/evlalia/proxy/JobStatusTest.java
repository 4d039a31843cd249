/*
 * Checks the fixed mapping from processor state codes to shared JobStatus instances, lookup of
 * statuses by name, and which statuses count as exit or error states.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JobStatusTest {

	@Test
	void processorCodesMapToStatuses() {
		// Several codes share one status (0 and 1, 3 and 11, 4 and 5); codes with no mapping, such
		// as 9 and -1, give Unknown instead of failing.
		assertSame(JobStatus.Initial, JobStatus.getRunStatusFromProcessorState(0));
		assertSame(JobStatus.Initial, JobStatus.getRunStatusFromProcessorState(1));
		assertSame(JobStatus.Running, JobStatus.getRunStatusFromProcessorState(2));
		assertSame(JobStatus.ClientPending, JobStatus.getRunStatusFromProcessorState(3));
		assertSame(JobStatus.ClientPending, JobStatus.getRunStatusFromProcessorState(11));
		assertSame(JobStatus.Stopped, JobStatus.getRunStatusFromProcessorState(4));
		assertSame(JobStatus.Stopped, JobStatus.getRunStatusFromProcessorState(5));
		assertSame(JobStatus.Finished, JobStatus.getRunStatusFromProcessorState(6));
		assertSame(JobStatus.Error, JobStatus.getRunStatusFromProcessorState(7));
		assertSame(JobStatus.NoServerProcessFound, JobStatus.getRunStatusFromProcessorState(8));
		assertSame(JobStatus.Queued, JobStatus.getRunStatusFromProcessorState(12));
		assertSame(JobStatus.Unknown, JobStatus.getRunStatusFromProcessorState(9));
		assertSame(JobStatus.Unknown, JobStatus.getRunStatusFromProcessorState(-1));
	}

	@Test
	void valueOfGivesTheSharedInstance() {
		// Lookup is case-sensitive and gives the same shared instance; a wrong case or null gives
		// Unknown rather than an exception.
		assertSame(JobStatus.Finished, JobStatus.valueOf("Finished"));
		assertSame(JobStatus.NoServerProcessFound, JobStatus.valueOf(JobStatus.NoServerProcessFound.toString()));
		assertSame(JobStatus.Unknown, JobStatus.valueOf("finished"));
		assertSame(JobStatus.Unknown, JobStatus.valueOf(null));
	}

	@Test
	void exitAndErrorStatuses() {
		// Finished, Stopped, Error and NoServerProcessFound end a job; only the last two are
		// errors, and Queued, Running and Unknown do not end it.
		assertTrue(JobStatus.Finished.isExitStatus());
		assertTrue(JobStatus.Stopped.isExitStatus());
		assertTrue(JobStatus.Error.isExitStatus() && JobStatus.Error.isError());
		assertTrue(JobStatus.NoServerProcessFound.isExitStatus() && JobStatus.NoServerProcessFound.isError());
		assertFalse(JobStatus.Finished.isError());
		assertFalse(JobStatus.Running.isExitStatus());
		assertFalse(JobStatus.Queued.isExitStatus());
		assertFalse(JobStatus.Unknown.isExitStatus());
	}
}
