package com.dortarix.updater.A;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

/**
 * File helpers of the updater: hashes, downloads, stream reading and the sanity check of feed names.
 */
public class FileUtil {

	/**
	 * Hex digest ("MD5", "SHA1") of the file at path, or null, which equals no hash, when it can't be read.
	 */
	public static String hash(String algorithm, String path) {
		try {
			// The whole file is read into memory before hashing. Any failure gives null, including
			// a missing file or an unknown algorithm name.
			byte[] digest = MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(Path.of(path)));
			StringBuilder hex = new StringBuilder();
			for(byte b : digest) {
				// Each byte becomes two lowercase hex digits, so 0x0a gives "0a" and an MD5 digest
				// gives 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}catch(Exception e) {
			return null;
		}
	}

	/**
	 * Downloads url into the file destination; false on any failure.
	 */
	public static boolean download(String url, String destination) {
		try(InputStream in = new URL(url).openStream()) {
			// The path is made absolute so that getParentFile is not null for a bare name such as
			// "a.txt".
			File file = new File(destination).getAbsoluteFile();
			file.getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}catch(Exception e) {
			return false;
		}
	}

	/**
	 * Every byte of the stream, which is closed.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		try(in) {
			return in.readAllBytes();
		}
	}

	/**
	 * The name as a path relative to baseDir, or null when it is empty, absolute or leaves baseDir.
	 */
	public static String sanitizePath(File baseDir, String name) {
		// A null name throws here instead of returning null.
		if(name.isEmpty() || new File(name).isAbsolute()) {
			return null;
		}
		Path base = baseDir.toPath().toAbsolutePath().normalize();
		Path target = base.resolve(name).normalize();
		// startsWith compares whole path elements, so base /x/game does not admit /x/gamer/a. A
		// name such as "." or "data/.." resolves to base itself and is rejected.
		if(!target.startsWith(base) || target.equals(base)) {
			return null;
		}
		// On Windows "data\a.txt" comes out as "data/a.txt".
		return base.relativize(target).toString().replace(File.separatorChar, '/');
	}
}
