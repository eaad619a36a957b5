/*
 * Tests call NBFILoader.main directly and judge it by files: the lines the started program appends
 * to nbfi.out in the work folder, and what the loader leaves in nbfi.dat and under updates. The
 * builds are made once and the HTTPS update server is started once, both before all tests. Before
 * each test the work and releases folders are emptied. Each test then sets its starting state with
 * install, which puts a build's nbfi.dat in the work folder, and publish, which puts a release zip
 * where the server offers it. One test stops and restarts the server, so startServer must work
 * more than once.
 */
package ua.com.cyderio.nbfiloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs NBFILoader.main in target/work (surefire's working directory) against the stand-in update server
 * (stubs/UpdateServer.java), which serves the releases in target/releases; releases 1.0 and 1.1 of the
 * stand-in program are made by stubs/release.sh into target/builds. What the stand-ins print goes to target/stubs.log.
 */
class NBFILoaderTest {
	/**
	 * Needs the basedir system property: Paths.get throws on null, which fails class
	 * initialisation.
	 */
	private static final Path BASE = Paths.get(System.getProperty("basedir"));
	private static final Path WORK = BASE.resolve("target/work");
	private static final Path RELEASES = BASE.resolve("target/releases");
	private static final Path BUILDS = BASE.resolve("target/builds");
	/**
	 * Runs UpdateServer.java as a single-file source program with the JDK that runs the tests.
	 */
	private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * Appends rather than overwrites, so output from every child process of every run accumulates
	 * in one log.
	 */
	private static final Redirect LOG = Redirect.appendTo(BASE.resolve("target/stubs.log").toFile());
	/**
	 * Shared by all tests and replaced by each call to startServer.
	 */
	private static Process server;

	@BeforeAll
	static void makeReleasesAndStartServer() throws Exception {
		// Each version is built into its own folder, and a nonzero exit from release.sh fails
		// setup for every test.
		for (String version : new String[] { "1.0", "1.1" }) {
			Process release = new ProcessBuilder("bash", BASE.resolve("stubs/release.sh").toString(), version,
					BUILDS.resolve(version).toString()).redirectErrorStream(true).redirectOutput(LOG).start();
			assertEquals(0, release.waitFor());
		}
		// Must exist because cleanFolders walks it before each test, and Files.walk throws on a
		// missing folder; WORK is not created here and must already exist.
		Files.createDirectories(RELEASES);
		startServer();
	}

	static void startServer() throws Exception {
		server = new ProcessBuilder(JAVA, BASE.resolve("stubs/UpdateServer.java").toString(), RELEASES.toString(),
				System.getProperty("javax.net.ssl.trustStore")).redirectErrorStream(true).redirectOutput(LOG).start();
		// Tries 601 connections 100 ms apart, about a minute, but rethrows at once if the server
		// process has already exited.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", 9443)) {
				return;
			} catch (IOException ex) {
				if (i == 600 || !server.isAlive()) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		// Waiting for exit keeps a following startServer from racing the old process for port
		// 9443.
		server.destroy();
		server.waitFor();
	}

	@BeforeEach
	void cleanFolders() throws IOException {
		for (Path folder : new Path[] { WORK, RELEASES }) {
			try (Stream<Path> files = Files.walk(folder)) {
				// Reverse order puts children before their folder, so each folder is empty when
				// deleted; the root itself is kept, and a failed delete goes unnoticed.
				files.sorted(Comparator.reverseOrder()).filter(file -> !file.equals(folder)).forEach(file -> file.toFile().delete());
			}
		}
	}

	@Test
	void startsCurrentProgramAsSeparateProcess() throws Exception {
		install("1.1");
		publish("1.1");
		NBFILoader.main(new String[] { "a", "b" });
		assertEquals("1.1 a b", startedLines());
		// The published version equals the installed one, so nothing is downloaded.
		assertFalse(Files.exists(WORK.resolve("updates")));
	}

	@Test
	void downloadsUnpacksInstallsAndStartsNewerRelease() throws Exception {
		install("1.0");
		publish("1.1");
		NBFILoader.main(new String[] { "a" });
		assertEquals("1.1 a", startedLines());
		// The zip is kept as updates/nbfi_1.1.zip, unpacked into updates/nbfi_1.1, and its
		// nbfi.dat copied over the work folder's.
		assertArrayEquals(build("1.1", "nbfi_1.1.zip"), Files.readAllBytes(WORK.resolve("updates/nbfi_1.1.zip")));
		assertArrayEquals(build("1.1", "nbfi.dat"), Files.readAllBytes(WORK.resolve("updates/nbfi_1.1/nbfi.dat")));
		assertArrayEquals(build("1.1", "nbfi.dat"), Files.readAllBytes(WORK.resolve("nbfi.dat")));
	}

	@Test
	void startsProgramInOwnJvmWithS() throws Exception {
		install("1.1");
		publish("1.1");
		NBFILoader.main(new String[] { "S", "x" });
		// written before main returns: NbfiConsole.Start ran in this JVM
		assertEquals("1.1 S x\n", Files.readString(WORK.resolve("nbfi.out")));
	}

	@Test
	void replacesProgramAndDownloadWithWrongMd5() throws Exception {
		install("1.1");
		// One appended zero byte changes nbfi.dat's checksum, and a one-byte zip likewise
		// mismatches, so both must be fetched again.
		Files.write(WORK.resolve("nbfi.dat"), new byte[] { 0 }, StandardOpenOption.APPEND);
		Files.createDirectories(WORK.resolve("updates"));
		Files.write(WORK.resolve("updates/nbfi_1.1.zip"), new byte[] { 0 });
		publish("1.1");
		NBFILoader.main(new String[] { "S" });
		assertEquals("1.1 S", startedLines());
		assertArrayEquals(build("1.1", "nbfi_1.1.zip"), Files.readAllBytes(WORK.resolve("updates/nbfi_1.1.zip")));
		assertArrayEquals(build("1.1", "nbfi.dat"), Files.readAllBytes(WORK.resolve("nbfi.dat")));
	}

	@Test
	void installsAndStartsNothingFromZipWithEntryOutsideItsFolder() throws Exception {
		install("1.0");
		// Written directly instead of published. From updates/nbfi_1.1, ../../nbfi.dat would land
		// on the work folder's nbfi.dat, while the valid second entry lets the server offer
		// version 1.1.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(RELEASES.resolve("nbfi_1.1.zip")))) {
			for (String name : new String[] { "../../nbfi.dat", "nbfi.dat" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(build("1.1", "nbfi.dat"));
			}
		}
		NBFILoader.main(new String[] { "S" });
		assertArrayEquals(build("1.0", "nbfi.dat"), Files.readAllBytes(WORK.resolve("nbfi.dat")));
		// With S the program would run in this JVM before main returns, so checking at once is
		// enough.
		assertFalse(Files.exists(WORK.resolve("nbfi.out")));
	}

	@Test
	void startsInstalledProgramWithoutReleaseOrServer() throws Exception {
		install("1.0");
		// Nothing is published, so the version request gets 404; after stopServer the connection
		// itself fails.
		NBFILoader.main(new String[] { "S", "no-release" });
		stopServer();
		try {
			NBFILoader.main(new String[] { "S", "no-server" });
		} finally {
			// Restarted even if main throws, so later tests still have a server.
			startServer();
		}
		assertEquals("1.0 S no-release\n1.0 S no-server", startedLines());
	}

	private static void install(String version) throws IOException {
		// Files.copy without REPLACE_EXISTING throws on an existing target, so install and publish
		// rely on cleanFolders.
		Files.copy(BUILDS.resolve(version).resolve("nbfi.dat"), WORK.resolve("nbfi.dat"));
	}

	private static void publish(String version) throws IOException {
		Files.copy(BUILDS.resolve(version).resolve("nbfi_" + version + ".zip"), RELEASES.resolve("nbfi_" + version + ".zip"));
	}

	private static byte[] build(String version, String file) throws IOException {
		return Files.readAllBytes(BUILDS.resolve(version).resolve(file));
	}

	/** What the started program wrote to nbfi.out, waiting for a separately started one to write it. */
	private static String startedLines() throws Exception {
		Path out = WORK.resolve("nbfi.out");
		// Waits up to a minute for a final newline, since a separate process may have created the
		// file before finishing its line; afterwards it reads anyway, throwing if the file never
		// appeared, and trim leaves lines joined by single newlines.
		for (int i = 0; i < 600 && !(Files.exists(out) && Files.readString(out).endsWith("\n")); i++) {
			Thread.sleep(100);
		}
		return Files.readString(out).trim();
	}
}
