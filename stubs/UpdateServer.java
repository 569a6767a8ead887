// Stand-in for the game client's update server, a host that can't be had here. Serves the files of
// FOLDER over HTTP on localhost and answers PATH.sig256 with the SHA256withRSA signature of
// FOLDER/PATH, made with the project's own stand-in key in stubs/ (feed_private.pem, or
// password_private.pem with a PASSWORD, which every request must then give as user "authuser").
// Start it from the repository root: java stubs/UpdateServer.java FOLDER PORT [PASSWORD]
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		Path folder = Path.of(args[0]).toAbsolutePath().normalize();
		String password = args.length > 2 ? args[2] : null;
		String pem = Files.readString(Path.of("stubs", password == null ? "feed_private.pem" : "password_private.pem"));
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		HttpContext context = server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " | " + exchange.getRequestHeaders().getFirst("User-Agent"));
			String path = exchange.getRequestURI().getPath();
			boolean signature = path.endsWith(".sig256");
			Path file = folder.resolve(path.substring(1, path.length() - (signature ? ".sig256".length() : 0))).normalize();
			byte[] body = null;
			if(file.startsWith(folder) && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
				if(signature) {
					try {
						Signature signer = Signature.getInstance("SHA256withRSA");
						signer.initSign(key);
						signer.update(body);
						body = signer.sign();
					}catch(Exception e) {
						throw new IOException(e);
					}
				}
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if(body != null) {
				try(OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		if(password != null) {
			context.setAuthenticator(new BasicAuthenticator("updater") {
				@Override
				public boolean checkCredentials(String user, String pass) {
					return user.equals("authuser") && pass.equals(password);
				}
			});
		}
		server.start();
		System.out.println("Serving " + folder + " on http://localhost:" + server.getAddress().getPort() + "/");
	}
}
