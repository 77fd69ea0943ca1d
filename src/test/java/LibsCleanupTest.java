/*
 * Tests LibsCleanup by building throwaway installation folders and running the tool in a child
 * Java process, then checking its exit status, its standard output and error, and which files
 * remain. Each scenario feeds a typed confirmation answer on standard input. Two tests call the
 * static helpers delete_files and deleteRecursive directly, with System.in and System.out swapped
 * for in-memory streams.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibsCleanupTest {

	/**
	 * The tool is expected to print these three parts joined with dots, as "4.5.6".
	 */
	private static final String VERSION = "scanapp.version.major=4\nscanapp.version.minor=5\nscanapp.version.patch=6\n";
	/**
	 * Path relative to the installation root of the folder the tool must remove whole.
	 */
	private static final String OBSOLETE = "persistence/db-classes/xstream-1.4.7";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Standard output and standard error of the last run. */
	String out, err;

	/** Writes a file, creating its parent folders. */
	static File write(File root, String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** An installation with tools/installation.properties, optional version.properties and the obsolete folder. */
	File install(String installProps, String versionProps, boolean obsolete) throws Exception {
		// Each call gets a new empty folder, so the loop in
		// findsPropertiesFromRootAndFromFolderBesideTools builds an independent installation every
		// pass.
		File root = tmp.newFolder();
		write(root, "tools/installation.properties", installProps);
		if (versionProps != null) {
			write(root, "version.properties", versionProps);
		}
		if (obsolete) {
			write(root, OBSOLETE + "/lib/old.jar", "old");
		}
		return root;
	}

	/** Runs LibsCleanup in a child java process in dir, with answer on its standard input; returns its exit status. */
	int run(File dir, String answer) throws Exception {
		File outFile = tmp.newFile();
		File errFile = tmp.newFile();
		// The child reuses this JVM's java binary and class path, so it loads the same compiled
		// LibsCleanup.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "LibsCleanup").directory(dir).redirectOutput(outFile)
				.redirectError(errFile).start();
		// Closing the stream after the answer gives the child end-of-input, so a read for more
		// input cannot wait forever.
		try (OutputStream in = p.getOutputStream()) {
			in.write(answer.getBytes(StandardCharsets.UTF_8));
		}
		// Output files are read only after the child exits, when all its output has been written.
		int status = p.waitFor();
		out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
		err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
		return status;
	}

	@Test
	public void cleanupFromToolsDeletesObsoleteFolderAndKeepsOthers() throws Exception {
		// With no install.dir setting, the expected output shows the tool using "../" from tools
		// as the installation, with the branding value in place of the name.
		File root = install("# no install.dir\n", "branding=Acme\n" + VERSION, true);
		write(root, OBSOLETE + "/sub/deep.txt", "x");
		File kept = write(root, "persistence/db-classes/other/keep.txt", "keep");

		int status = run(new File(root, "tools"), "y\n");
		// Passing err as the message shows the child's error output if the status is not 0.
		assertEquals(err, 0, status);
		assertTrue(out, out.contains("Found Acme version 4.5.6 in \"../\""));
		assertTrue(out, out.contains("No files to delete."));
		assertFalse(new File(root, OBSOLETE).exists());
		assertTrue(kept.exists());
	}

	@Test
	public void findsPropertiesFromRootAndFromFolderBesideTools() throws Exception {
		for (String start : new String[] { ".", "bin" }) {
			File root = install("", VERSION, true);
			// Overwrites the empty properties so install.dir names the root by absolute path, as
			// required when starting outside tools.
			write(root, "tools/installation.properties", "install.dir=" + root.getAbsolutePath());
			File dir = new File(root, start);
			dir.mkdirs();

			int status = run(dir, "y\n");
			assertEquals(err, 0, status);
			assertTrue(out, out.contains("Found application version 4.5.6"));
			assertFalse(new File(root, OBSOLETE).exists());
		}
	}

	@Test
	public void errorsExitWith255AndTheirMessage() throws Exception {
		File root = install("", VERSION, true);
		// Answering "n" must abort with status 255 and leave the obsolete jar in place.
		assertEquals(255, run(new File(root, "tools"), "n\n"));
		assertTrue(err, err.contains("User aborted execution"));
		assertTrue(new File(root, OBSOLETE + "/lib/old.jar").exists());

		assertEquals(255, run(new File(install("", VERSION, false), "tools"), "y\n"));
		assertTrue(err, err.contains("No directories to delete, exiting."));

		// A bare folder has no tools/installation.properties to find.
		assertEquals(255, run(tmp.newFolder(), "y\n"));
		assertTrue(err, err.contains("Cannot find \"installation.properties\" file."));

		assertEquals(255, run(new File(install("", null, true), "tools"), "y\n"));
		assertTrue(err, err.contains("Cannot find \"version.properties\" file."));

		File missing = new File(tmp.getRoot(), "missing");
		assertEquals(255, run(new File(install("install.dir=" + missing.getAbsolutePath(), VERSION, true), "tools"), "y\n"));
		assertTrue(err, err.contains("Installation dir " + missing.getAbsolutePath() + " does not exist"));
	}

	@Test
	public void deleteFilesDeletesOnlyNamedFilesInEachSubdirLib() throws Exception {
		File root = tmp.newFolder();
		File a = write(root, "a/lib/one.jar", "1");
		File b = write(root, "b/lib/two.jar", "2");
		File kept = write(root, "a/lib/keep.jar", "k");
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// delete_files reads its confirmation from System.in and prints to System.out, so both are
		// replaced and restored in finally.
		System.setIn(new ByteArrayInputStream("y\n".getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(printed, true));
		try {
			// Expected to delete root/a/lib and root/b/lib entries named in the list; keep.jar is
			// not named and must survive.
			LibsCleanup.delete_files(null, root.getPath(), new String[] { "one.jar", "two.jar" }, new String[] { "a", "b" });
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		assertTrue(printed.toString(), printed.toString().contains("The following 2 files are going to be deleted"));
		assertFalse(a.exists());
		assertFalse(b.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void deleteRecursiveFailsForMissingPath() {
		assertFalse(LibsCleanup.deleteRecursive(new File(tmp.getRoot(), "none").toPath()));
	}
}
