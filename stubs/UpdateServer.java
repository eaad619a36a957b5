// Stand-in for the update server that NBFILoader asks (API_REQUEST), with only what the launcher calls:
// java stubs/UpdateServer.java RELEASES_DIR KEYSTORE serves HTTPS on 127.0.0.1:9443 as updates.example
//   GET /api/nbfi/version?product=P&branch=B  the highest nbfi_<version>.zip in RELEASES_DIR whose nbfi.dat
//                                             is of P and B, as JSON of NbfiVersion's fields, or 404
//   GET /files/<zip name>                     that zip
// Where KEYSTORE does not exist, keytool first makes a self-signed key for updates.example (password changeit).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
	private static final String ADDRESS = "https://updates.example:9443";

	public static void main(String[] args) throws Exception {
		Path releases = Paths.get(args[0]);
		Path keystore = Paths.get(args[1]);
		char[] password = "changeit".toCharArray();
		if (!Files.exists(keystore)) {
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", keystore.toString(), "-storepass",
					"changeit", "-alias", "updates", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=updates.example",
					"-ext", "SAN=dns:updates.example").inheritIO().start();
			if (process.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keystore.toFile(), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 9443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/nbfi/version", exchange -> version(exchange, releases));
		server.createContext("/files/", exchange -> {
			Path zip = releases.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
			answer(exchange, Files.isRegularFile(zip) ? Files.readAllBytes(zip) : null);
		});
		server.start();
		System.out.println("UpdateServer: " + ADDRESS + " on 127.0.0.1, releases in " + releases);
	}

	private static void version(HttpExchange exchange, Path releases) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getQuery().split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		String product = query.get("product"), branch = query.get("branch");
		String best = null, md5 = null, jarmd5 = null;
		try (Stream<Path> files = Files.list(releases)) {
			for (Path zip : (Iterable<Path>) files::iterator) {
				String name = zip.getFileName().toString();
				if (!name.matches("nbfi_.+\\.zip")) {
					continue;
				}
				String version = name.substring(5, name.length() - 4);
				byte[] jar = entry(zip, "nbfi.dat");
				if (jar == null || best != null
						&& ModuleDescriptor.Version.parse(version).compareTo(ModuleDescriptor.Version.parse(best)) <= 0) {
					continue;
				}
				try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
					Attributes manifest = in.getManifest() == null ? new Attributes() : in.getManifest().getMainAttributes();
					if (product.equals(manifest.getValue("Implementation-Title"))
							&& branch.equals(manifest.getValue("Implementation-Vendor"))) {
						best = version;
						md5 = md5(Files.readAllBytes(zip));
						jarmd5 = md5(jar);
					}
				}
			}
		}
		answer(exchange, best == null ? null
				: String.format("{\"product\":\"%s\",\"branch\":\"%s\",\"version\":\"%s\",\"url\":\"%s/files/nbfi_%s.zip\","
						+ "\"md5\":\"%s\",\"jarmd5\":\"%s\"}", product, branch, best, ADDRESS, best, md5, jarmd5)
						.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] entry(Path zip, String name) throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				if (entry.getName().equals(name)) {
					return in.readAllBytes();
				}
			}
		}
		return null;
	}

	private static String md5(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}
}
