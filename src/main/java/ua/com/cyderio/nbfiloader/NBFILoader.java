/*
 * Keeps a locally installed program jar in step with a version service, then launches it. main
 * calls CheckNewVersion, which reads the jar's manifest into the static version, branch and
 * product fields. It then asks the service for the current release as an NbfiVersion and checks
 * the jar's MD5 against it. If the check fails, DownloadFile fetches, verifies and unpacks the
 * release archive and copies it over the application directory, and main checks again. The static
 * nbfiVersion and versionDirectory fields carry state between these steps, so CheckNewVersion must
 * run before DownloadFile, and UnZip before copyDirectory.
 */
package ua.com.cyderio.nbfiloader;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NBFILoader {
	private final static String JAR = "nbfi.dat";
	/**
	 * Format string whose two placeholders receive the product and branch read from the jar's
	 * manifest, in that order.
	 */
	private final static String API_REQUEST = "https://updates.example:9443/api/nbfi/version?product=%s&branch=%s";
	private final static String APP_DIR = "." + File.separator;
	private final static String UPDATE_DIRECTORY = "." + File.separator + "updates" + File.separator;
	/**
	 * Defaults only; ReadManifest overwrites all three with manifest attributes, and getValue
	 * yields null for any attribute the manifest lacks.
	 */
	private static String version = "0.0";
	private static String branch = "CHECKLISTS";
	private static String product = "NBFI";
	/**
	 * Last release description returned by the service, set by CheckNewVersion and read by
	 * VerifyMainJar and DownloadFile.
	 */
	private static NbfiVersion nbfiVersion;
	/**
	 * Set by UnZip to the folder an archive was unpacked into, with a trailing separator;
	 * DownloadFile trims the separator and passes the result to copyDirectory as the copy source.
	 */
	private static String versionDirectory = UPDATE_DIRECTORY;

	private static final Logger LOGGER = LogManager.getLogger(NBFILoader.class);

	public static void main(String[] args) throws IOException {

		LOGGER.info("-----------------------------------------------------------------------------------");

		try {
			// A stale version or a checksum mismatch triggers one download attempt and a second
			// check; the program only refuses to start if that second check also fails.
			if (!CheckNewVersion()) {
				LOGGER.warn("У вас не актуальна версія продукту або виконавчого файлу");
				DownloadFile(nbfiVersion);
				if (!CheckNewVersion()) {
					LOGGER.fatal("Не вдається поновити програму");
					return;
				}
			}
		} catch (Exception ex) {
			// An unreadable manifest or an unreachable service lands here, and the installed jar
			// is still launched below without any update.
			LOGGER.error(ex.getMessage());
		}

		LOGGER.info("Запуск виконавчого файлу");
		RunProgram(args);
	}

	private static void RunProgram(String[] args) throws IOException {
		// With the "S" argument the main jar runs inside this JVM, otherwise as a separate process
		if (Arrays.stream(args).anyMatch(value -> "S".equals(value))) {
			try {
				// The system class loader is the parent, so classes the loader itself can see are
				// shared with the loaded jar.
				URLClassLoader child = new URLClassLoader(new URL[] { new File(JAR).toURI().toURL() },
						ClassLoader.getSystemClassLoader());
				Class<?> cls = child.loadClass("nbfi.NbfiConsole");
				// The args array is wrapped in an Object[] so reflection passes it as the single
				// String[] parameter instead of spreading its elements. The class is created
				// through its no-argument constructor, and Start receives every argument,
				// including "S".
				cls.getDeclaredMethod("Start", String[].class).invoke(cls.newInstance(), new Object[] { args });
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			List<String> execCommand = new ArrayList<>(Arrays.asList("java"));
			// Passes the current JVM's options (heap size, system properties and so on) on to the
			// child, so it runs with the same settings.
			execCommand.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
			execCommand.addAll(Arrays.asList("-jar", JAR));
			execCommand.addAll(Arrays.asList(args));
			LOGGER.info(String.format("Запускаю програму (%s).", String.join(" ", execCommand)));
			// The child shares this console through inheritIO, and the loader returns without
			// waiting for it to finish.
			new ProcessBuilder(execCommand).inheritIO().start();
		}
	}

	private static boolean VerifyMainJar() {
		try (FileInputStream file = new FileInputStream(new File(JAR))) {
			// Compares the jar's digest with the jar checksum from the last service response.
			return VerifyingMD5(file, (nbfiVersion != null) ? nbfiVersion.getJarmd5() : "");
		} catch (FileNotFoundException ex) {
			LOGGER.error(ex);
		} catch (IOException ex) {
			LOGGER.error(ex);
		}
		return false;
	}

	private static boolean ReadManifest() {
		boolean successReadManifest = false;

		try (FileInputStream file = new FileInputStream(new File(JAR))) {
			@SuppressWarnings("resource")
			JarInputStream jarStream = new JarInputStream(file);
			Manifest mf = jarStream.getManifest();
			version = mf.getMainAttributes().getValue("Implementation-Version");
			branch = mf.getMainAttributes().getValue("Implementation-Vendor");
			product = mf.getMainAttributes().getValue("Implementation-Title");
			LOGGER.info(String.format("В системi встановлено %s %s (v. %s)", product, branch, version));
			successReadManifest = true;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return successReadManifest;
	}

	/**
	 * Returns true only when the manifest version equals the service's version string exactly and
	 * the jar's MD5 matches. It throws when the manifest or the service response is unavailable,
	 * and it refreshes nbfiVersion on every call.
	 */
	private static boolean CheckNewVersion() throws Exception {
		if (!ReadManifest()) {
			throw new Exception("Не можливо прочитати маніфест виконавчого файлу.");
		}

		nbfiVersion = CheckUpdates(product, branch);

		if (nbfiVersion == null) {
			throw new Exception("Не можливо отримати інформацію про актуальну версію продукту.");
		}

		boolean isJarVerified = VerifyMainJar();
		boolean isActualVersion = nbfiVersion.getVersion().equals(version);
		LOGGER.info(String.format("Вcтановлена версiя %s. Актуальна версiя %s", version, nbfiVersion.getVersion()));

		if (isActualVersion && !isJarVerified) {
			LOGGER.warn("Контрольна сума виконавчого файлу не спiвпадає з еталонною");
		}
		// A newer version on the server returns false whatever the checksum, which is what sends
		// main into a download.
		return isActualVersion && isJarVerified;
	}

	private static void copyDirectory(String sourceDirectoryLocation, String destinationDirectoryLocation)
			throws IOException {
		// A source equal to the bare updates folder (versionDirectory before any UnZip with a
		// non-empty name) is never copied, so other archives and folders there do not spill into
		// the application directory.
		if (sourceDirectoryLocation.equalsIgnoreCase(UPDATE_DIRECTORY.substring(0, UPDATE_DIRECTORY.length() - 1))) {
			return;
		}

		// Files.walk visits parents before children, so each folder is created (by Files.copy of a
		// directory) before the files inside it are copied.
		try (Stream<Path> sources = Files.walk(Paths.get(sourceDirectoryLocation))) {
			sources.forEach(source -> {
				// Path.endsWith compares whole name elements, so only entries whose last name is
				// exactly nbfi.jar are skipped.
				if (!source.endsWith("nbfi.jar")) {
					Path destination = Paths.get(destinationDirectoryLocation,
							source.toString().substring(sourceDirectoryLocation.length()));
					if (!(destination.toFile().exists() && destination.toFile().isDirectory())) {
						try {
							Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							// A failed file is logged and the walk continues, so a partial copy is
							// possible.
							LOGGER.error(String.format("Файл - %s \n%s", source, e));
						}
					}
				}
			});
		}
	}

	private static NbfiVersion CheckUpdates(String product, String branch) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Unknown JSON fields are ignored, so extra fields from the service do not break
			// parsing.
			mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			NbfiVersion respond = mapper
					.readValue(sendRequest(String.format(API_REQUEST, product, branch), null, false), NbfiVersion.class);

			if (respond == null) {
				throw new Exception("Помилка в структурi вiдповiдi");
			}

			return respond;

		} catch (Exception ex) {
			// Any failure, in the request or the parsing, becomes a null return, which
			// CheckNewVersion turns into an exception.
			ex.printStackTrace();
			return null;
		}
	}

	private static InputStream StreamFromURL(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.addRequestProperty("Upgrade-Insecure-Requests", "1");
		connection.addRequestProperty("User-Agent",
				"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");

		connection.setRequestMethod("GET");
		connection.connect();

		// HttpURLConnection reports an error status as an IOException from getInputStream. The
		// caller owns and closes the returned stream.
		return connection.getInputStream();
	}

	private static boolean DownloadFile(NbfiVersion product) {
		LOGGER.info("Запуск процесу поновлення продукту");
		File updDir = new File(UPDATE_DIRECTORY);

		if (!updDir.exists()) {
			updDir.mkdir();
		}
		// For example, version 1.2 gives nbfi_1.2.zip in the updates folder, unpacked later into
		// updates/nbfi_1.2/.
		String fileName = String.format("nbfi_%s.zip", nbfiVersion.getVersion());

		File file = new File(UPDATE_DIRECTORY + fileName);
		// A previously downloaded archive is reused if its MD5 matches the service's archive
		// checksum. A mismatch, or a failed unzip, falls through to a fresh download that
		// overwrites it.
		if (file.exists()) {
			try {
				// VerifyingMD5 closes the stream it is handed, so a new FileInputStream is opened
				// for each check.
				if (!(VerifyingMD5(new FileInputStream(file), product.getMd5()))) {
					LOGGER.info(String.format(
							"Iснує файл %s з невiрною контрольною сумою. "
									+ "Запускаємо процедуру повторного скачування файлу.",
							fileName));
				} else {
					LOGGER.info(String.format("Файл %s з вiдповiдною контрольною сумою вже був закачений.", fileName));
					if (UnZip(new FileInputStream(file), fileName.substring(0, fileName.lastIndexOf(".")))) {
						try {
							copyDirectory(versionDirectory.substring(0, versionDirectory.length() - 1), APP_DIR);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						return true;
					}
				}
			} catch (FileNotFoundException ex) {
				LOGGER.error(ex);
			}
		}

		LOGGER.info(String.format("Розпочинаємо закачувати файл %s\n", fileName));
		try (InputStream zin = StreamFromURL(new URL(product.getUrl()))) {
			try (FileOutputStream fout = new FileOutputStream(UPDATE_DIRECTORY + fileName)) {
				// Copies the body in 1 KB chunks; any exception during the transfer abandons the
				// update and returns false.
				byte[] buffer = new byte[1024];
				int count;

				while ((count = zin.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}
				fout.flush();
				fout.close();
				LOGGER.info(String.format("Файл %s було успiшно закачано.", fileName));
			}
		} catch (Exception ex) {
			LOGGER.error(String.format("Помилка пiд час закачки файлу %s. Файл не було повнiстю закачано.\n%s",
					fileName, ex));
			return false;
		}

		try {
			if (fileName.endsWith(".zip")) {
				// The downloaded archive must match the service checksum before it is unpacked, so
				// a corrupt download is never copied over the application.
				if (!VerifyingMD5(new FileInputStream(UPDATE_DIRECTORY + fileName), product.getMd5())) {
					LOGGER.warn("Контрольна сума архiва не спiвпадає з еталонною.");
					return false;
				}
				if (!UnZip(new FileInputStream(UPDATE_DIRECTORY + fileName),
						fileName.substring(0, fileName.lastIndexOf(".")))) {
					return false;
				}
			}
		} catch (FileNotFoundException ex) {
			LOGGER.error(String.format("Помилка доступу до файлу %s. Файл вiдсутнiй.\n%s", fileName, ex));
			return false;
		}
		try {
			// versionDirectory was just set by UnZip; trimming its trailing separator keeps
			// copyDirectory's prefix arithmetic aligned with the walked paths.
			copyDirectory(versionDirectory.substring(0, versionDirectory.length() - 1), APP_DIR);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return true;
	}

	private static boolean VerifyingMD5(InputStream stream, String md5) {
		try (InputStream in = stream) {
			// Hex digests are compared case-insensitively; a null expected checksum always fails.
			return ((md5 != null) ? DigestUtils.md5Hex(in).toUpperCase().equals(md5.toUpperCase()) : false);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private static boolean UnZip(InputStream stream, String dir) {
		LOGGER.info("Розпочинаємо розархiвовувати файл");

		if (!dir.isEmpty()) {
			dir += File.separator;
		}

		// This shared field is what DownloadFile later hands to copyDirectory, so UnZip must run
		// first.
		versionDirectory = UPDATE_DIRECTORY + dir;

		File upddirectory = new File(versionDirectory);

		if (!upddirectory.exists()) {
			// mkdir creates just one level, which relies on DownloadFile having created the
			// updates folder already.
			upddirectory.mkdir();
		}

		// Entry names are decoded as CP866, so archives with Cyrillic file names unpack under
		// readable names.
		try (ZipInputStream zin = new ZipInputStream(stream, Charset.forName("CP866"))) {
			byte[] buffer = new byte[1024];
			int count;
			ZipEntry entry;
			long size = 0;
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					File directory = resolveEntry(versionDirectory, entry.getName());
					if (!directory.exists()) {
						directory.mkdirs();
					}
					continue;
				}

				String name = entry.getName();
				size = entry.getSize();
				LOGGER.debug(String.format("Файл: %s \t Розмiр: %d ", name, size));

				File target = resolveEntry(versionDirectory, name);
				// Archives may omit directory entries, so the parent folders of each file are
				// created here.
				target.getParentFile().mkdirs();
				try (FileOutputStream fout = new FileOutputStream(target)) {
					while ((count = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
					fout.flush();
					zin.closeEntry();
				}
			}
			LOGGER.info(String.format("Файл %s.zip успiшно розархiвовано.", dir));

		} catch (Exception ex) {
			// Any failure, including an entry rejected by resolveEntry, returns false and may
			// leave some files already written.
			LOGGER.error("Помилка пiд розархiвування файлу.  Файл не було розархiвовано повнiстю.\n%s", ex);
			return false;
		}

		return true;
	}

	private static File resolveEntry(String baseDirectory, String entryName) throws IOException {
		File base = new File(baseDirectory).getCanonicalFile();
		File target = new File(base, entryName).getCanonicalFile();
		// Both paths are canonical, so names containing .. are resolved first. For example, entry
		// ../x under updates/nbfi_1.2 resolves to updates/x and is rejected. Path.startsWith
		// compares whole name elements, so a sibling such as nbfi_1.20 does not count as inside
		// nbfi_1.2.
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException(String.format("Запис архiву виходить за межi каталогу: %s", entryName));
		}
		return target;
	}

	private static String sendRequest(String url, Object requestData, boolean isPost) {

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		try {
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestProperty("User-Agent", "Mozilla/5.0");
			// In a POST the request body is the JSON serialization of requestData; a GET sends no
			// body.
			con.setRequestMethod((isPost) ? "POST" : "GET");
			con.setDoOutput(true);

			if (isPost) {
				con.setRequestProperty("Content-Type", "application/json");
				con.getOutputStream().write(mapper.writer().writeValueAsBytes(requestData));
			}

			int responseCode = con.getResponseCode();

			// Any status other than 200 is turned into an exception, logged below, and the method
			// returns null.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new Exception(String.format("Помилка запиту. Код помилки %s.", responseCode));
			}

			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(con.getInputStream(), Charset.forName("UTF-8")))) {
				StringBuilder response = new StringBuilder();
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// Lines are joined without separators, which leaves a JSON body parseable.
					response.append(inputLine);
				}
				return response.toString();
			}
		} catch (Exception ex) {
			LOGGER.error(ex);
		}
		return null;
	}

}
