package com.evlalia.proxy;

import com.evlalia.webservices.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-in for the workflow server in-process on a free port, with its settings in code,
 * for the tests that go through the library to a server.
 */
abstract class StandInTest {

	static final String USER = "jo";
	static final String PASSWORD = "secret";
	static StandInServer standIn;
	static String root;
	static File data;

	static Properties settings(File data) {
		Properties settings = new Properties();
		settings.setProperty("port", "0");
		settings.setProperty("data", data.getPath());
		settings.setProperty("users", USER + ":" + PASSWORD + ",ann:pw");
		settings.setProperty("runMillis", "800");
		settings.setProperty("blockingJobTimeout", "5");
		settings.setProperty("calculableProperties", "MolecularWeight,AtomCount");
		settings.setProperty("shortcut.Data", "/srv/data;core");
		settings.setProperty("shortcut.Lib", "/srv/lib;chem");
		return settings;
	}

	@BeforeAll
	static void startStandIn() throws Exception {
		data = Files.createTempDirectory("standin").toFile().getCanonicalFile();
		standIn = new StandInServer(settings(data));
		root = standIn.start();
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	static PipelinePilotServer login() throws PipelinePilotException {
		return new PipelinePilotServer(root, USER, PASSWORD);
	}
}
