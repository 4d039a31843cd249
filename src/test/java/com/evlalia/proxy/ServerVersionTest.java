/*
 * Runs the library against StandInServer instances that report older or newer server versions.
 * Each is started on demand on a data folder in the test's temp directory and stopped after the
 * test. A 5.5.0 server is driven through registration, job runs, a file round trip and login by
 * session ID. A 4.5.0 server is driven through direct registration, a failing job and a large
 * round trip, and a 99.0 server must be refused at login.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evlalia.webservices.stubs.server.StandInAccess;
import com.evlalia.webservices.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library against stand-ins of older and newer server versions. */
class ServerVersionTest {

	@TempDir
	File dir;
	/**
	 * Set only by start, so stop relies on every test calling start first.
	 */
	StandInServer standIn;

	/**
	 * Builds the shared StandInTest settings on a data folder in this test's temp directory,
	 * overrides the reported version and shortens each job run to 100 ms, then starts the server
	 * and returns its root URL.
	 */
	String start(String version) throws Exception {
		Properties settings = StandInTest.settings(new File(dir, "data"));
		settings.setProperty("version", version);
		settings.setProperty("runMillis", "100");
		standIn = new StandInServer(settings);
		return standIn.start();
	}

	@AfterEach
	void stop() {
		standIn.stop();
	}

	/** Uploads a file of that size to the user's data folder and downloads it back unchanged. */
	private void assertRoundTrip(PipelinePilotServer server, String name, int size) throws Exception {
		// The size also seeds the generator, so each size always produces the same content.
		byte[] bytes = new byte[size];
		new java.util.Random(size).nextBytes(bytes);
		File up = new File(dir, name);
		Files.write(up.toPath(), bytes);
		RemoteFileManager files = server.getRemoteFileManager();
		// Overwrite is on, so a leftover file of the same name cannot make the upload skip.
		files.uploadFileForced(server.getUserDataFolderName(), up, true);
		File down = new File(dir, name + ".back");
		files.downloadFile(server.getUserDataFolderName() + "/" + name, down);
		assertArrayEquals(bytes, Files.readAllBytes(down.toPath()));
	}

	@Test
	void worksWithAVersion5Server() throws Exception {
		String root = start("5.5.0");
		PipelinePilotServer server = new PipelinePilotServer(root, StandInTest.USER, StandInTest.PASSWORD);
		ComponentDatabase db = server.getComponentDatabase();
		db.createFolder("Protocols/Old");
		XmldbHelper.registerComponent(db, "Protocols/Old", ComponentDatabaseTest.SUM.getBytes("UTF-8"));
		// a 5.x server lists no protocols of its own: the component names stand in for them
		assertArrayEquals(new String[] {"Sum"}, db.getProtocolNamesInFolder("Protocols/Old"));
		// The first parameter of Sum is reported with type Int.
		assertEquals("Int", db.getComponentInfo("Sum").getParameters()[0].getType());
		// Recursive XMLDB listing fails against this version with PipelinePilotException.
		assertThrows(PipelinePilotException.class, () -> db.getXmldbContentsRecursive("Protocols"));

		Job job = server.createJob("Sum");
		// Polling every 100 ms matches the shortened run time, so runAndPoll returns soon after
		// the job ends.
		job.setPollIntervalMillis(100);
		job.setInputValue("A", "3");
		// The web export A gives back the input 3 as a string.
		assertEquals("3", job.runAndPoll().getWebExportResult("A"));
		// The job just run is the first one the server lists.
		assertEquals(job.getJobId(), server.getAllJobs()[0].getJobId());

		// 3000 bytes checks a small round trip on this version.
		assertRoundTrip(server, "five.bin", 3000);

		// the server cannot say whose session this is: the library runs a job to learn it
		PipelinePilotServer bySession = new PipelinePilotServer(root, server.getSession().getSessionID());
		// The folder ends in the bare user name learned from that job, after root plus /jobs.
		assertEquals(root + "/jobs/" + StandInTest.USER, bySession.getUserTempFolder());
		assertEquals(StandInTest.USER, bySession.getSession().getUser());
	}

	@Test
	void worksWithAVersion45Server() throws Exception {
		String root = start("4.5.0");
		// The library cannot register on this version, so the component goes in through
		// StandInAccess with its own login.
		StandInAccess.register(standIn, StandInTest.USER, StandInTest.PASSWORD, "Protocols/Old", ComponentDatabaseTest.ECHO);
		PipelinePilotServer server = new PipelinePilotServer(root, StandInTest.USER, StandInTest.PASSWORD);
		ComponentDatabase db = server.getComponentDatabase();
		// The folder lists component names, while getComponentInfo below takes the full path
		// Protocols/Old/Echo.
		assertArrayEquals(new String[] {"Echo"}, db.getComponentNamesInFolder("Protocols/Old"));
		assertEquals("Echoes", db.getComponentInfo("Protocols/Old/Echo").getDescription());
		// Registration through the library is refused here, even with empty content.
		assertThrows(PipelinePilotException.class, () -> XmldbHelper.registerComponent(db, "Protocols", new byte[0]));

		Job job = server.createJob("Protocols/Old/Echo");
		job.setPollIntervalMillis(100);
		job.setInputValue("Text", "old");
		assertEquals("old", job.runAndPoll().getWebExportResult("Text"));
		// This second job gets no Text input, so the run fails and runAndPoll throws with the
		// server's run errors.
		Job failing = server.createJob("Protocols/Old/Echo");
		failing.setPollIntervalMillis(100);
		PipelinePilotException e = assertThrows(PipelinePilotException.class, failing::runAndPoll);
		assertEquals("Parameter Text is required by Protocols/Old/Echo and has no value.", e.getRunErrors()[0]);

		// Both jobs are listed, with the failing one at index 1 and its status Error.
		Job[] all = server.getAllJobs();
		assertEquals(2, all.length);
		assertSame(JobStatus.Error, all[1].getStatus());
		// getJobById returns the job with the protocol name it was created for.
		assertEquals("Protocols/Old/Echo", server.getJobById(job.getJobId()).getProtocolName());

		// 1500000 bytes tests a much larger round trip than the 5.x case.
		assertRoundTrip(server, "old.bin", 1500000);
		// No shortcuts come back on this version, though the settings define two.
		assertEquals(0, server.getRemoteFileManager().getShortcuts().length);
	}

	@Test
	void refusesANewerIncompatibleServer() throws Exception {
		String root = start("99.0");
		PipelinePilotException e = assertThrows(PipelinePilotException.class,
				() -> new PipelinePilotServer(root, StandInTest.USER, StandInTest.PASSWORD));
		// The message names both the client library's version and the version the server reported.
		assertEquals("Java Client SDK for Server 21.2.0.2574 is incompatible with server 99.0.", e.getMessage());
		// There is no cause: the refusal comes from the version check itself, not from a wrapped
		// failure.
		assertNull(e.getCause());
	}
}
