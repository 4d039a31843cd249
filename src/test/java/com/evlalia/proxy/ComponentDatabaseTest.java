/*
 * Drives the component database through a logged-in server from end to end. Each test logs in on
 * its own and works in its own folder: Protocols/Db for folders and components, Protocols/Info for
 * descriptions. The first test builds a small tree, holding one protocol registered from plain XML
 * and one component registered from deflated XML, then lists it, walks it, finds items by bare
 * name, moves items and deletes them. The other tests read a protocol's description and
 * parameters, and check that unknown paths raise PipelinePilotException with the path named in its
 * message or its cause.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class ComponentDatabaseTest extends StandInTest {

	/**
	 * Of these four parameters, describesComponents expects only Text and Mode from getParameters,
	 * so neither the hidden Secret nor WebExports is among the plain parameters; JobRunTest
	 * registers this same XML.
	 */
	static final String ECHO = "<protocol name=\"Echo\" description=\"Echoes\" usage=\"Run it\">"
			+ "<parameter name=\"Text\" class=\"normal\" required=\"true\" help=\"What to echo\"/>"
			+ "<parameter name=\"Mode\" class=\"advanced\"><value>fast</value><legalValue>fast</legalValue><legalValue>slow</legalValue></parameter>"
			+ "<parameter name=\"Secret\" class=\"hidden\"><value>x</value></parameter>"
			+ "<parameter name=\"WebExports\" class=\"normal\"/></protocol>";
	/**
	 * A component rather than a protocol, so it must appear among component names but not among
	 * protocol names.
	 */
	static final String SUM = "<component name=\"Sum\"><parameter name=\"A\" type=\"Int\"/></component>";

	/**
	 * Compresses with DeflaterOutputStream, which writes a zlib-wrapped stream;
	 * registerComponentZipped is handed these bytes.
	 */
	static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(data);
		// Closing finishes the compressed stream, so the bytes read next are complete; reading
		// them before close could return a truncated stream.
		deflater.close();
		return out.toByteArray();
	}

	@Test
	void managesFoldersAndComponents() throws Exception {
		ComponentDatabase db = login().getComponentDatabase();
		// One call with a nested path is enough: the listings below find both Db under Protocols
		// and Inner under Db.
		db.createFolder("Protocols/Db/Inner");
		assertEquals("Registered protocol Echo as Protocols/Db/Echo",
				XmldbHelper.registerComponent(db, "Protocols/Db", ECHO.getBytes("UTF-8")));
		assertTrue(XmldbHelper.registerComponentZipped(db, "Protocols/Db/Inner", deflate(SUM.getBytes("UTF-8"))).contains("Sum"));

		// Component names include protocols (Echo is listed here), while the protocol listings
		// below leave out the plain component Sum.
		assertArrayEquals(new String[] {"Echo"}, db.getComponentNamesInFolder("Protocols/Db"));
		assertArrayEquals(new String[] {"Sum"}, db.getComponentNamesInFolder("Protocols/Db/Inner"));
		assertArrayEquals(new String[0], db.getProtocolNamesInFolder("Protocols/Db/Inner"));
		assertArrayEquals(new String[] {"Echo"}, db.getProtocolNamesInFolder("Protocols/Db"));
		assertArrayEquals(new String[] {"Inner"}, db.getFolderNamesInFolder("Protocols/Db"));

		// Leading and trailing slashes are accepted and are not kept: the root item's full path
		// comes back as "Protocols/Db".
		XmldbItem tree = db.getXmldbContentsRecursive("/Protocols/Db/");
		assertEquals("Protocols/Db", tree.getFullPath());
		XmldbItem[] children = tree.getChildren();
		// The folder Inner comes before Echo even though "Echo" sorts first alphabetically, so
		// subfolders are expected ahead of the items in a folder.
		assertEquals("Inner", children[0].getName());
		assertEquals("Protocols/Db/Inner", children[0].getFullPath());
		assertEquals("Sum", children[0].getChildren()[0].getName());
		assertEquals("Echo", children[1].getName());

		// Lookup takes a bare name and searches the whole tree for it.
		assertEquals("Protocols/Db/Inner/Sum", db.findComponentPath("Sum"));
		// The target is the folder's new full path, so Inner is renamed to Moved under Protocols,
		// and its contents move with it.
		db.moveFolder("Protocols/Db/Inner", "Protocols/Moved");
		assertTrue(Arrays.asList(db.getFolderNamesInFolder("Protocols")).containsAll(Arrays.asList("Db", "Moved")));
		assertArrayEquals(new String[0], db.getFolderNamesInFolder("Protocols/Db"));
		assertEquals("Protocols/Moved/Sum", db.findComponentPath("Sum"));
		// Unlike moveFolder, the target here is the destination folder, and the component keeps
		// its name.
		db.moveComponent("Protocols/Moved/Sum", "Components");
		assertEquals("Components/Sum", db.findComponentPath("Sum"));
		XmldbHelper.deleteComponent(db, "Components/Sum");
		// A name that is no longer found raises an exception instead of returning null.
		assertThrows(PipelinePilotException.class, () -> db.findComponentPath("Sum"));
		db.deleteFolder("Protocols/Db");
		assertFalse(Arrays.asList(db.getFolderNamesInFolder("Protocols")).contains("Db"));
		assertThrows(PipelinePilotException.class, () -> db.getComponentNamesInFolder("Protocols/Db"));
		// The test expects exactly these two names, in this order.
		assertArrayEquals(new String[] {"MolecularWeight", "AtomCount"}, db.getCalculableProperties());
	}

	@Test
	void describesComponents() throws Exception {
		ComponentDatabase db = login().getComponentDatabase();
		db.createFolder("Protocols/Info");
		XmldbHelper.registerComponent(db, "Protocols/Info", ECHO.getBytes("UTF-8"));
		ComponentInfo info = db.getComponentInfo("Protocols/Info/Echo");
		assertEquals("Echo", info.getName());
		assertEquals("Echoes", info.getDescription());
		assertEquals("Run it", info.getUsage());
		// Only two of the four parameters in ECHO are returned here.
		assertEquals(2, info.getParameters().length);
		ParameterInfo mode = info.findParameterByName("Mode");
		assertArrayEquals(new String[] {"fast", "slow"}, mode.getLegalValues());
		assertEquals("advanced", mode.get_class());
		assertTrue(info.findParameterByName("Text").isRequired());

		// In the grouped description, a lookup by name alone or with false skips the hidden
		// Secret; only true finds it, along with its value.
		ComponentInfo withGroups = db.getComponentInfoWithGroups("Protocols/Info/Echo");
		assertNull(withGroups.findParameterByName("Secret"));
		assertNull(withGroups.findParameterByName("Secret", false));
		ParameterInfo secret = withGroups.findParameterByName("Secret", true);
		assertArrayEquals(new String[] {"x"}, secret.getValue());
		// The first parameter carries a member list in this form of the description.
		assertNotNull(withGroups.getParameters()[0].getMembers());
		assertNull(withGroups.findParameterByName("Nothing", true));
	}

	@Test
	void unknownFolderOrComponentIsNamed() throws Exception {
		ComponentDatabase db = login().getComponentDatabase();
		// Both parts are checked: the outer message names the path, and the cause carries the
		// server's own "Folder not found" text.
		PipelinePilotException e = assertThrows(PipelinePilotException.class, () -> db.getFolderNamesInFolder("No/Such"));
		assertTrue(e.getMessage().contains("No/Such"));
		assertTrue(e.getCause().getMessage().contains("Folder not found: No/Such"));
		e = assertThrows(PipelinePilotException.class, () -> db.getComponentInfo("Ghost"));
		assertTrue(e.getCause().getMessage().contains("Component not found: Ghost"));
		e = assertThrows(PipelinePilotException.class, () -> db.findComponentPath("Ghost"));
		assertTrue(e.getMessage().contains("Ghost"));
		e = assertThrows(PipelinePilotException.class, () -> db.getXmldbContentsRecursive("No/Such"));
		assertTrue(e.getCause().getMessage().contains("No/Such"));
	}
}
