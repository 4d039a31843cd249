/*
 * Exercises RemoteFileManager against the in-process server that StandInTest starts once for the
 * class, logging in afresh in each test. Local files are written to a JUnit temp folder and
 * uploaded into the user's data folder. The server side is then checked by reading straight from
 * disk, since that folder is a path on this machine. The tests cover forced and smart uploads with
 * and without overwrite, downloads from the data folder and the job temp folder, listing, stats,
 * deletion and shortcut lookup.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteFileManagerTest extends StandInTest {

	/**
	 * JUnit makes a fresh empty directory for each test, so local names such as s.txt can be
	 * reused across tests without clashing.
	 */
	@TempDir
	File local;

	/**
	 * Writes the text as UTF-8 into a file of that name, replacing any earlier one, and returns
	 * the file for upload.
	 */
	private File localFile(String name, String text) throws Exception {
		File file = new File(local, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Decodes the whole file as UTF-8, the same charset localFile writes with.
	 */
	private static String text(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	void uploadsAndDownloadsThroughTheEndpoints() throws Exception {
		PipelinePilotServer server = login();
		RemoteFileManager files = server.getRemoteFileManager();
		String folder = server.getUserDataFolderName() + "/up";
		// 70000 bytes from a generator seeded with 1, so the content is the same on every run and
		// the round trip can be compared byte for byte.
		byte[] bytes = new byte[70000];
		new java.util.Random(1).nextBytes(bytes);
		File big = new File(local, "big.bin");
		Files.write(big.toPath(), bytes);
		File back = new File(local, "back.bin");
		// Swaps System.err for a buffer so any fall-back message printed during the transfers can
		// be asserted below; the finally block puts the real stream back even when a transfer
		// throws.
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(errors));
		try {
			files.uploadFileForced(folder, big, true);
			// Smart upload returns the remote path of the file it placed, here folder plus
			// "/a.txt".
			assertEquals(folder + "/a.txt", files.uploadFileSmart(folder, localFile("a.txt", "alpha"), true));
			files.downloadFile(folder + "/big.bin", back);
		} finally {
			System.setErr(err);
		}
		// no fall-back from the upload and download endpoints to the file service
		assertEquals("", errors.toString());
		// The data folder is a local path, so the uploaded copy is read directly rather than
		// through the library.
		assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "big.bin").toPath()));
		assertEquals("alpha", text(new File(folder, "a.txt")));
		assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));

		// A job's output is written under data/web/jobs/<user>/j1 and then addressed as the user
		// temp folder URL plus /j1/out.txt, so download and existence checks are also tried on a
		// URL, not only on a data path.
		File run = new File(data, "web/jobs/" + USER + "/j1/out.txt");
		run.getParentFile().mkdirs();
		Files.write(run.toPath(), "result".getBytes("UTF-8"));
		String url = server.getUserTempFolder() + "/j1/out.txt";
		files.downloadFile(url, back);
		assertEquals("result", text(back));
		assertTrue(files.doesFileExist(url));
		assertFalse(files.doesFileExist(url + ".missing"));
		assertTrue(files.doesFileExist(folder + "/a.txt"));
		assertFalse(files.doesFileExist(folder + "/b.txt"));
	}

	@Test
	void listsAndDeletesFiles() throws Exception {
		PipelinePilotServer server = login();
		RemoteFileManager files = server.getRemoteFileManager();
		String folder = server.getUserDataFolderName() + "/list";
		files.uploadFileForced(folder, localFile("one.txt", "12345"), false);
		files.uploadFileForced(folder + "/sub", localFile("two.txt", "2"), false);
		FileData[] contents = files.getFolderContents(folder);
		// Only the two direct entries count: one.txt and the folder sub, not two.txt inside it.
		assertEquals(2, contents.length);
		// The lookup ignores case: asking for ONE.TXT yields the stored name one.txt, and the size
		// comes back as the string "5" for five bytes.
		FileData one = files.getFileStats(folder, "ONE.TXT");
		assertEquals("one.txt", one.getName());
		assertEquals("5", one.getSize());
		assertFalse(one.isFolder());
		assertTrue(files.getFileStats(folder, "sub").isFolder());
		// A folder that does not exist lists as an empty array, not null.
		assertEquals(0, files.getFolderContents(folder + "/none").length);
		files.deleteFile(folder + "/sub");
		// Once the folder sub is deleted, its stats come back null.
		assertNull(files.getFileStats(folder, "sub"));
		// The EvlaLia roots mirror the server config: the local root itself, and that root plus
		// "/users".
		assertEquals(server.getServerConfig().getLocalRoot(), files.getEvlaLiaRoot());
		assertEquals(server.getServerConfig().getLocalRoot() + "/users", files.getEvlaLiaUsersRoot());
	}

	@Test
	void smartUploadWithoutOverwriteSkipsAnUnchangedFile() throws Exception {
		PipelinePilotServer server = login();
		RemoteFileManager files = server.getRemoteFileManager();
		String folder = server.getUserDataFolderName() + "/smart";
		files.uploadFileSmart(folder, localFile("s.txt", "abc"), false);
		File onServer = new File(folder, "s.txt");
		assertEquals("abc", text(onServer));
		// the same size counts as unchanged
		files.uploadFileSmart(folder, localFile("s.txt", "xyz"), false);
		assertEquals("abc", text(onServer));
		// "changed" is seven bytes against three, so the size differs and the file is replaced.
		files.uploadFileSmart(folder, localFile("s.txt", "changed"), false);
		assertEquals("changed", text(onServer));
	}

	@Test
	void forcedUploadWithoutOverwriteKeepsAnExistingFile() throws Exception {
		PipelinePilotServer server = login();
		RemoteFileManager files = server.getRemoteFileManager();
		String folder = server.getUserDataFolderName() + "/forced";
		files.uploadFileForced(folder, localFile("f.txt", "first"), false);
		// Without overwrite, a forced upload leaves an existing file alone even when the content
		// differs, so "first" stays.
		files.uploadFileForced(folder, localFile("f.txt", "second"), false);
		assertEquals("first", text(new File(folder, "f.txt")));
	}

	@Test
	void findsShortcuts() throws Exception {
		RemoteFileManager files = login().getRemoteFileManager();
		Shortcut[] shortcuts = files.getShortcuts();
		// StandInTest configures two shortcuts: Data at /srv/data in package core, and Lib at
		// /srv/lib in package chem.
		assertEquals(2, shortcuts.length);
		assertEquals("/srv/data", files.getShortcutForName("data").getPath());
		// "data" finds Data by name regardless of case, while "chem" matches Lib's package, so the
		// lookup checks package names as well.
		assertEquals("Lib", files.getShortcutForName("chem").getName());
		// When no name or package matches, the result is null.
		assertNull(files.getShortcutForName("none"));
	}
}
