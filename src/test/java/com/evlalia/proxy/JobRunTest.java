/*
 * Runs the Echo and Checked protocols on a logged-in server and checks the Job life cycle: running
 * and polling, blocking runs with their timeout, release and data flags, uploading input files and
 * reading output files, reporting server errors, client-side validation, managing jobs through the
 * server, relaunching, and Java serialization. Both protocols are registered once for the class
 * before any test runs. Echo returns its inputs as web exports. Because an Echo run takes at least
 * about 0.8 s, the 300 ms and 50 ms limits below are bound to expire.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobRunTest extends StandInTest {

	/**
	 * The full path under which registerProtocols stores ComponentDatabaseTest.ECHO.
	 */
	static final String ECHO = "Protocols/Jobs/Echo";
	/**
	 * Text is required; Level is required but advanced; Note is optional. The client's validate
	 * accepts a job without Level, but a server run without Level still fails.
	 */
	static final String CHECKED = "<protocol name=\"Checked\"><parameter name=\"Text\" required=\"true\"/>"
			+ "<parameter name=\"Level\" class=\"advanced\" required=\"true\"/><parameter name=\"Note\"/></protocol>";

	@TempDir
	File local;

	/**
	 * Static, so it runs once before every test in the class, and each test depends on it.
	 */
	@BeforeAll
	static void registerProtocols() throws Exception {
		ComponentDatabase db = login().getComponentDatabase();
		db.createFolder("Protocols/Jobs");
		XmldbHelper.registerComponent(db, "Protocols/Jobs", ComponentDatabaseTest.ECHO.getBytes("UTF-8"));
		XmldbHelper.registerComponent(db, "Protocols/Jobs", CHECKED.getBytes("UTF-8"));
	}

	static Job echo(PipelinePilotServer server, String text) throws Exception {
		Job job = server.createJob(ECHO);
		// 100 ms is the lowest interval a job accepts (JobTest shows 20 being raised to 100), so
		// these jobs poll as often as allowed.
		job.setPollIntervalMillis(100);
		job.setInputValue("Text", text);
		return job;
	}

	/** An Echo job run without its required Text, waited for until it ends. */
	static Job failedEcho(PipelinePilotServer server) throws Exception {
		Job job = server.createJob(ECHO);
		job.setPollIntervalMillis(100);
		job.run();
		// The outcome is not checked here: callers assert the Error status or read the error
		// messages.
		job.waitForExitStatus(5000);
		return job;
	}

	/**
	 * Has no time limit: it returns the first status read that differs from the given one.
	 */
	static JobStatus waitWhile(Job job, JobStatus status) throws Exception {
		while (job.getStatus() == status) {
			Thread.sleep(10);
		}
		return job.getStatus();
	}

	@Test
	void runsAJobAndReadsItsResults() throws Exception {
		PipelinePilotServer server = login();
		Job job = echo(server, "hello");
		// Many is not a parameter of Echo, yet it comes back in the results, so any input value is
		// echoed.
		job.setInputValue("Many", new String[] {"a", "b"});
		String id = job.run();
		assertEquals(id, job.getJobId());
		// A run is first Queued, then Running, with a message naming the protocol.
		assertSame(JobStatus.Running, waitWhile(job, JobStatus.Queued));
		assertEquals("Running " + ECHO, job.getStatusMessage());
		assertNotNull(job.getStartTime());
		assertSame(JobStatus.Finished, job.waitForExitStatus(5000));
		// The status message is cleared once the job finishes.
		assertNull(job.getStatusMessage());
		// Elapsed time is in seconds; a run lasts at least about 0.8 s.
		assertTrue(job.getElapsedTime().doubleValue() >= 0.8);
		JobResult results = job.getJobResults();
		assertEquals("hello", results.getWebExportResult("Text"));
		assertArrayEquals(new String[] {"a", "b"}, results.getWebExportResultArray("Many"));
		assertEquals("hello", job.getJobResults2(false).getWebExportResult("Text"));
		job.releaseJob();
		// Releasing clears the job's id, and the server no longer knows the job.
		assertNull(job.getJobId());
		assertNull(server.getJobById(id));
	}

	@Test
	void runAndPollWaitsOrTimesOut() throws Exception {
		PipelinePilotServer server = login();
		assertEquals("polled", echo(server, "polled").runAndPoll().getWebExportResult("Text"));
		assertThrows(PipelinePilotTimeoutException.class, () -> echo(server, "slow").runAndPoll(300));
		// runAndPoll2 returns null on timeout, where runAndPoll throws
		// PipelinePilotTimeoutException.
		assertNull(echo(server, "slow").runAndPoll2(300));
	}

	@Test
	void runsBlocking() throws Exception {
		PipelinePilotServer server = login();
		Job job = echo(server, "blocked");
		assertEquals("blocked", job.runBlocking().getWebExportResult("Text"));
		// By default a blocking run keeps the job on the server, so its id and status stay
		// readable.
		assertNotNull(job.getJobId());
		assertSame(JobStatus.Finished, job.getStatus());

		Job released = echo(server, "gone");
		released.setReleaseBlockingJobUponCompletion(true);
		assertEquals("gone", released.runBlocking(5000).getWebExportResult("Text"));
		assertNull(released.getJobId());

		Job asData = echo(server, "data");
		asData.setOutputFile("Out", "out.txt");
		// With this flag the web export holds the output file's text instead of its location; Echo
		// writes one name=value line per input, such as "Text=data".
		asData.setReturnBlockingJobUrlContentAsData(true);
		assertTrue(asData.runBlocking(5000).getWebExportResult("Out").contains("Text=data\n"));
	}

	@Test
	void blockingTimeoutStopsOrContinuesTheJob() throws Exception {
		PipelinePilotServer server = login();
		Job stopped = echo(server, "late");
		// By default a timed-out blocking job is stopped and released, leaving no job id.
		PipelinePilotTimeoutException e = assertThrows(PipelinePilotTimeoutException.class, () -> stopped.runBlocking(50));
		assertTrue(e.getMessage().contains("terminated and released"));
		assertNull(stopped.getJobId());

		Job continued = echo(server, "late");
		// With this flag the job is left running after the timeout and can still be waited on and
		// read.
		continued.setContinueBlockingJobAfterTimeout(true);
		e = assertThrows(PipelinePilotTimeoutException.class, () -> continued.runBlocking(50));
		assertTrue(e.getMessage().contains("may still be running"));
		assertNotNull(continued.getJobId());
		assertSame(JobStatus.Finished, continued.waitForExitStatus(5000));
		assertEquals("late", continued.getJobResults().getWebExportResult("Text"));
	}

	@Test
	void uploadsInputFilesAndReadsOutputFiles() throws Exception {
		PipelinePilotServer server = login();
		File a = new File(local, "a.txt");
		File b = new File(local, "b.txt");
		Files.write(a.toPath(), "first".getBytes("UTF-8"));
		Files.write(b.toPath(), "second".getBytes("UTF-8"));
		Job job = echo(server, "files");
		// One missing file in the array fails the whole call, and even a.txt is not uploaded.
		assertThrows(FileNotFoundException.class, () -> job.setInputFileOnClient("Inputs", new File[] {a, new File(local, "none")}));
		// The job already has an id before it runs, and run returns this same id.
		String id = job.getJobId();
		assertFalse(new File(data, "web/jobs/" + USER + "/" + id + "/input/a.txt").exists());
		job.setInputFileOnClient("One", a);
		job.setInputFileOnClient("Inputs", new File[] {a, b});
		// A server-side path is passed through unchanged as the web export.
		job.setInputFileOnServer("OnServer", new String[] {"/srv/x.txt"});
		// Only the file name is kept (see JobTest), so the output lands as out.txt in the job's
		// folder under the user temp folder.
		job.setOutputFile("Out", "dir/out.txt");
		assertEquals(id, job.run());
		assertSame(JobStatus.Finished, job.waitForExitStatus(5000));

		JobResult results = job.getJobResults();
		String[] inputs = results.getWebExportResultArray("Inputs");
		assertEquals(2, inputs.length);
		// The uploaded files are reported as paths that this test can open directly, because the
		// server writes under the local data folder.
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(inputs[1]).toPath()));
		assertEquals(inputs[0], results.getWebExportResult("One"));
		assertEquals("/srv/x.txt", results.getWebExportResult("OnServer"));
		String out = server.getUserTempFolder() + "/" + id + "/out.txt";
		assertEquals(out, results.getOutputFileValue("Out"));
		assertArrayEquals(new String[] {out}, results.getResultFiles());
		File back = new File(local, "back.txt");
		server.getRemoteFileManager().downloadFile(out, back);
		assertTrue(new String(Files.readAllBytes(back.toPath()), "UTF-8").contains("Text=files\n"));
		assertThrows(PipelinePilotException.class, () -> job.runBlocking(1000));
	}

	@Test
	void failingRunReportsTheServersErrors() throws Exception {
		PipelinePilotServer server = login();
		Job job = failedEcho(server);
		assertSame(JobStatus.Error, job.getStatus());
		// The server's exact wording is kept as the job's first error message.
		assertEquals("Parameter Text is required by " + ECHO + " and has no value.", job.getErrorMessages()[0]);

		Job polled = server.createJob(ECHO);
		polled.setPollIntervalMillis(100);
		PipelinePilotException e = assertThrows(PipelinePilotException.class, polled::runAndPoll);
		// A failing runAndPoll carries the same server message in getRunErrors.
		assertEquals(job.getErrorMessages()[0], e.getRunErrors()[0]);

		// a second blocking run reports its own error, not the first run's
		Job blocking = server.createJob("Checked");
		// The first blocking run fails for the missing Text; once Text is set, the second fails
		// only for Level.
		assertThrows(PipelinePilotException.class, blocking::runBlocking);
		blocking.setInputValue("Text", "t");
		e = assertThrows(PipelinePilotException.class, blocking::runBlocking);
		assertTrue(e.getRunErrors()[0].startsWith("Parameter Level is required"));
	}

	@Test
	void errorMessagesFallBackWhenTheyCannotBeRead() throws Exception {
		PipelinePilotServer server = login();
		Job job = failedEcho(server);
		// Releasing through the server leaves the Job holding a stale id, so fetching its errors
		// fails with "Job not found" and the message says so.
		server.releaseJob(job.getJobId());
		assertTrue(job.getErrorMessages()[0].contains("could not be fetched from the server due to: Job not found"));

		Job released = failedEcho(server);
		// Releasing through the Job clears its id, which gives a different fallback message.
		released.releaseJob();
		assertTrue(released.getErrorMessages()[0].contains("both the results and the jobID are null"));
	}

	@Test
	void validatesInputsAgainstTheRegisteredProtocol() throws Exception {
		PipelinePilotServer server = login();
		Job job = server.createJob("Checked");
		job.setInputValue("Text", "t");
		// Passes without Level: client validation does not require the advanced parameter that the
		// server enforces.
		job.validate();
		job.setInputValue("Nope", "n");
		PipelinePilotException e = assertThrows(PipelinePilotException.class, job::validate);
		assertTrue(e.getMessage().contains("\"Nope\" is not a valid parameter"));
		Job missing = server.createJob("Checked");
		missing.setInputValue("Note", "n");
		e = assertThrows(PipelinePilotException.class, missing::validate);
		// With neither Text nor Level set, only Text is reported.
		assertEquals("Parameter \"Text\" is required.", e.getMessage());
	}

	@Test
	void describesTheJobsProtocol() throws Exception {
		Job job = echo(login(), "described");
		// Before a run the description is looked up by the given name; after the run it carries
		// the full path.
		assertEquals("Echo", job.getComponentInfo().getName());
		job.run();
		assertEquals(ECHO, job.getComponentInfo().getFullName());
		// Only Text and Mode are listed, matching the plain parameters of ComponentInfo.
		assertEquals(Arrays.asList("Text", "Mode"), Arrays.asList(names(job.getProtocolParameterInfo())));
	}

	private static String[] names(ParameterInfo[] parameters) {
		String[] names = new String[parameters.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = parameters[i].getName();
		}
		return names;
	}

	@Test
	void managesTheServersJobs() throws Exception {
		// A user other than the one the other tests share, so getAllJobs sees only the two jobs
		// created here.
		PipelinePilotServer server = new PipelinePilotServer(root, "ann", "pw");
		Job done = echo(server, "done");
		done.runAndPoll();
		Job running = echo(server, "running");
		running.run();
		server.stopJob(running.getJobId());
		// A stop issued through the server is seen in the Job's own status.
		assertSame(JobStatus.Stopped, running.getStatus());
		Job[] all = server.getAllJobs();
		assertEquals(2, all.length);
		assertEquals(ECHO, all[0].getProtocolName());
		assertSame(JobStatus.Finished, all[0].getStatus());
		// Jobs are listed in the order they were run.
		assertEquals(running.getJobId(), all[1].getJobId());
		assertSame(JobStatus.Stopped, all[1].getStatus());

		Job found = server.getJobById(running.getJobId());
		assertEquals(ECHO, found.getProtocolName());
		assertNull(server.getJobById("unknown"));
		server.releaseJob(running.getJobId());
		assertNull(server.getJobById(running.getJobId()));

		Job stoppedJob = echo(server, "stop me");
		stoppedJob.run();
		stoppedJob.stopJob();
		assertSame(JobStatus.Stopped, stoppedJob.waitForExitStatus(1000));
		// reset clears the id so the same Job object can take new inputs and run again.
		stoppedJob.reset();
		assertNull(stoppedJob.getJobId());
		stoppedJob.setInputValue("Text", "again");
		assertEquals("again", stoppedJob.runAndPoll().getWebExportResult("Text"));
	}

	@Test
	void relaunchReleasesTheEarlierJob() throws Exception {
		PipelinePilotServer server = login();
		Job job = echo(server, "twice");
		String first = job.run();
		job.waitForExitStatus(5000);
		// Running again launches a new job with a new id and releases the earlier one on the
		// server.
		String second = job.run();
		assertFalse(first.equals(second));
		assertNull(server.getJobById(first));
		assertNotNull(server.getJobById(second));
	}

	/**
	 * A round trip through Java serialization in memory, as a saved job would make.
	 */
	static Job saveAndLoad(Job job) throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(saved);
		out.writeObject(job);
		out.close();
		return (Job) new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())).readObject();
	}

	@Test
	void resumesASavedJob() throws Exception {
		Job job = echo(login(), "saved");
		job.run();
		Job resumed = saveAndLoad(job);
		assertEquals(job.getJobId(), resumed.getJobId());
		assertNotNull(resumed.getStatus());
		// A loaded job keeps its id and can still poll the server to completion and fetch results.
		assertSame(JobStatus.Finished, resumed.waitForExitStatus(5000));
		assertEquals("saved", resumed.getJobResults().getWebExportResult("Text"));
		BigDecimal elapsed = resumed.getElapsedTime();
		// The elapsed time of a finished job survives another round trip unchanged.
		assertEquals(elapsed, saveAndLoad(resumed).getElapsedTime());
	}
}
