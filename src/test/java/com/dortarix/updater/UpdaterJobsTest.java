/*
 * Runs each updater job as the real program and checks its console output and the files it leaves
 * behind. Every test first places mirror files and a feed with its signature under the temporary
 * root, using feed() and entry(). run() then starts ClientUpdater.main in a child JVM, with
 * client/game as its working directory and the feed and signature addresses passed base64-encoded.
 * The before-each step gives the client a stale.txt holding "old", so a test can tell whether the
 * updater replaced it.
 */
package com.dortarix.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job of the updater, run as the program: ClientUpdater.main in a child JVM inside a client folder. */
public class UpdaterJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File client;
	private File mirror;

	@Before
	public void folders() throws Exception {
		// Creates the nested folders client/game; test 192 looks in client's parent for a file
		// escaping through "../".
		client = tmp.newFolder("client", "game");
		mirror = tmp.newFolder("mirror");
		write(new File(client, "stale.txt"), "old");
	}

	@Test
	public void updateReplacesStaleFilesAndFetchesChosenOptionals() throws Exception {
		write(new File(client, "same.txt"), "same");
		new File(client, "same.txt").setLastModified(1000000000000L);
		write(new File(client, "keep.cfg"), "mine");
		// Each entry is "name:content", split at the colon into the mirror file's name and its
		// body.
		for(String name : new String[] { "stale.txt:new", "same.txt:same", "keep.cfg:theirs", "extra.txt:extra", "other.txt:other", "nomd5.txt:x" }) {
			write(new File(mirror, name.split(":")[0]), name.split(":")[1]);
		}
		// stale.txt must be replaced, same.txt and keep.cfg (only_if_not_exists) left alone, and
		// ../outside.txt refused. nomd5.txt carries only a sha1 and must not appear. extra.txt is
		// chosen by -optional:extra even though its option_name is "Extra", while the unchosen
		// other.txt stays away.
		String[] feed = feed(tmp.getRoot(), "feed", mirror.toURI().toString(),
				entry("file", "stale.txt", "new", "") + entry("file", "same.txt", "same", "")
				+ entry("file", "keep.cfg", "theirs", "only_if_not_exists=\"true\"") + entry("file", "../outside.txt", "x", "")
				+ "<file name=\"nomd5.txt\" sha1=\"" + hash("SHA1", "x") + "\"/>"
				+ entry("optional_file", "extra.txt", "extra", "option_name=\"Extra\"") + entry("optional_file", "other.txt", "other", "option_name=\"other\""));

		String out = run("Done with update!", "-optional:extra", "-updater_feeds:" + feed[0], "-updater_sigs:" + feed[1]);

		assertEquals("new", read(new File(client, "stale.txt")));
		assertEquals(1000000000000L, new File(client, "same.txt").lastModified());
		assertEquals("mine", read(new File(client, "keep.cfg")));
		assertEquals("extra", read(new File(client, "extra.txt")));
		assertFalse(new File(client, "other.txt").exists());
		assertFalse(new File(client, "nomd5.txt").exists());
		assertFalse(new File(client.getParentFile(), "outside.txt").exists());
		assertTrue(out.contains("(../outside.txt) because it failed the sanity check"));
	}

	@Test
	public void repairWithFeedFailingItsSignatureLoadsNothing() throws Exception {
		write(new File(mirror, "stale.txt"), "new");
		// Signed with stubs/password_private.pem while no -auth_password is passed, so the run
		// must end in the load failure and leave stale.txt as "old".
		String[] feed = feed(tmp.getRoot(), "password", mirror.toURI().toString(), entry("file", "stale.txt", "new", ""));

		String out = run("Failed to load update information.", "-repair", "-updater_feeds:" + feed[0], "-updater_sigs:" + feed[1]);

		assertTrue(out.contains("Loading Repair Information..."));
		assertFalse(out.contains("Done with update!"));
		assertEquals("old", read(new File(client, "stale.txt")));
	}

	@Test
	public void fileFailingItsHashesLeavesTheOldOne() throws Exception {
		// The mirror serves "corrupt" while the feed lists the hashes of "new", so the download
		// must fail its MD5 check.
		write(new File(mirror, "stale.txt"), "corrupt");
		String[] feed = feed(tmp.getRoot(), "feed", mirror.toURI().toString(), entry("file", "stale.txt", "new", ""));

		String out = run("Disabling mirror 0", "-updater_feeds:" + feed[0], "-updater_sigs:" + feed[1]);

		assertTrue(out.contains("Newly downloaded stale.txt.TEMPORARY failed MD5 check."));
		assertEquals("old", read(new File(client, "stale.txt")));
		assertFalse(new File(client, "stale.txt.TEMPORARY").exists());
	}

	@Test
	public void passwordModeLoadsOnlyWithThePassword() throws Exception {
		// Port 0 lets the system pick a free port, and the server binds to loopback only.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The request path maps straight into the temporary root, so /password.xml and
			// /mirror/stale.txt are both served from there.
			File file = new File(tmp.getRoot(), exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if(body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("updater") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return user.equals("authuser") && password.equals("secret");
			}
		});
		server.start();
		try {
			String address = "http://localhost:" + server.getAddress().getPort() + "/";
			write(new File(mirror, "stale.txt"), "new");
			// The returned file: addresses are ignored. The child must fetch the feed over HTTP
			// through the authenticator, so the addresses below are built from the server instead.
			feed(tmp.getRoot(), "password", address + "mirror/", entry("file", "stale.txt", "new", ""));
			String feedArgument = "-updater_feeds:" + base64(address + "password.xml");
			String sigArgument = "-updater_sigs:" + base64(address + "password.xml.sig256");

			// The same feed fails without a password and loads once -auth_password:secret is
			// given.
			run("Failed to load update information.", feedArgument, sigArgument);
			assertEquals("old", read(new File(client, "stale.txt")));

			run("Done with update!", "-auth_password:secret", feedArgument, sigArgument);
			assertEquals("new", read(new File(client, "stale.txt")));
		}finally {
			server.stop(0);
		}
	}

	private String run(String until, String... args) throws Exception {
		// "-quick" goes before the test's own arguments on every run.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), ClientUpdater.class.getName(), "-quick"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(client).redirectErrorStream(true).start();
		// Kills the child after 30 seconds, so a hung updater cannot block the read loop forever.
		CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS).execute(process::destroyForcibly);
		StringBuilder out = new StringBuilder();
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))) {
			// Stops reading as soon as the marker appears, which may be before the child exits.
			// The finally block then kills it.
			for(String line; !out.toString().contains(until) && (line = reader.readLine()) != null; ) {
				out.append(line).append('\n');
			}
		}finally {
			process.destroyForcibly().waitFor();
		}
		// The message carries the whole output, so a failure shows what the child printed instead
		// of the marker.
		assertTrue("no '" + until + "' in:\n" + out, out.toString().contains(until));
		return out.toString();
	}

	/** Writes KEY.xml in folder and its signature KEY.xml.sig256 made with stubs/KEY_private.pem; returns both addresses, base64-encoded. */
	static String[] feed(File folder, String key, String baseLocation, String entries) throws Exception {
		File feed = new File(folder, key + ".xml");
		write(feed, "<update_feed base_location=\"" + baseLocation + "\">" + entries + "</update_feed>");
		// Relative to the working directory, so the tests must run from the repository root where
		// stubs/ lives.
		String pem = Files.readString(new File("stubs", key + "_private.pem").toPath());
		Signature signer = Signature.getInstance("SHA256withRSA");
		// Strips the PEM header and footer. The MIME decoder skips line breaks, and the remaining
		// bytes are read as a PKCS#8 RSA private key.
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")))));
		// Signs the exact bytes written to KEY.xml, which is what the updater receives.
		signer.update(Files.readAllBytes(feed.toPath()));
		File signature = new File(feed.getPath() + ".sig256");
		Files.write(signature.toPath(), signer.sign());
		return new String[] { base64(feed.toURI().toString()), base64(signature.toURI().toString()) };
	}

	static String entry(String tag, String name, String content, String attributes) throws Exception {
		// attributes is appended as it is after a space. An empty string just leaves a trailing
		// space before "/>".
		return "<" + tag + " name=\"" + name + "\" md5=\"" + hash("MD5", content) + "\" sha1=\"" + hash("SHA1", content) + "\" " + attributes + "/>";
	}

	static String hash(String algorithm, String content) throws Exception {
		StringBuilder hex = new StringBuilder();
		for(byte b : MessageDigest.getInstance(algorithm).digest(content.getBytes(UTF_8))) {
			// Writes uppercase hex, unlike the lowercase output of FileUtil.hash.
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
	}

	static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}
}
