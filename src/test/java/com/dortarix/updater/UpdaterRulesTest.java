/*
 * Checks three rules directly, with no child process. FileUtil.sanitizePath must keep names inside
 * a folder. UpdateFeed, given parallel feed and signature arrays, must fall back to the next pair
 * when one fails. OperatingSystem.detect must map os.name values onto its constants.
 */
package com.dortarix.updater;

import static com.dortarix.updater.UpdaterJobsTest.entry;
import static com.dortarix.updater.UpdaterJobsTest.feed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortarix.updater.A.FileUtil;
import com.dortarix.updater.A.OperatingSystem;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on: names kept inside the client folder, feed fallback, OS detection. */
public class UpdaterRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sanityCheckKeepsNamesInsideTheFolder() {
		File base = tmp.getRoot();
		assertEquals("data/a.txt", FileUtil.sanitizePath(base, "data/a.txt"));
		// "data/../a.txt" normalizes to a.txt, still inside base, so it is kept.
		assertEquals("a.txt", FileUtil.sanitizePath(base, "data/../a.txt"));
		assertNull(FileUtil.sanitizePath(base, "../a.txt"));
		assertNull(FileUtil.sanitizePath(base, "data/../../a.txt"));
		// Rejected because it is absolute, even though it points inside base.
		assertNull(FileUtil.sanitizePath(base, new File(base, "a.txt").getAbsolutePath()));
		assertNull(FileUtil.sanitizePath(base, ""));
	}

	@Test
	public void feedFallsBackToTheNextWhenOneFails() throws Exception {
		// Signed with the password key, so this pair fails verification and UpdateFeed must move
		// on to the second pair.
		String[] failing = feed(tmp.getRoot(), "password", "file:/first/", entry("file", "first.txt", "1", ""));
		String[] good = feed(tmp.getRoot(), "feed", "file:/second/", entry("file", "second.txt", "2", ""));

		UpdateFeed feed = new UpdateFeed(new String[] { failing[0], good[0] }, new String[] { failing[1], good[1] });

		assertTrue(feed.loaded);
		assertEquals(1, feed.getFiles().size());
		assertEquals("second.txt", feed.getFiles().get(0).path);
		// Only the base location of the feed that loaded is kept.
		assertArrayEquals(new String[] { "file:/second/" }, feed.getBaseLocations());
	}

	@Test
	public void detectSortsOperatingSystemNames() {
		String real = System.getProperty("os.name");
		try {
			// Each pair is an os.name value and the constant expected for it. "AIX Unix" counts as
			// LINUX, and FreeBSD as UNKNOWN.
			String[][] cases = { { "Windows 10", "WINDOWS" }, { "Linux", "LINUX" }, { "AIX Unix", "LINUX" }, { "Mac OS X", "MAC" }, { "SunOS", "SOLARIS" }, { "FreeBSD", "UNKNOWN" } };
			for(String[] c : cases) {
				System.setProperty("os.name", c[0]);
				assertEquals(c[0], OperatingSystem.valueOf(c[1]), OperatingSystem.detect());
			}
		}finally {
			// Restores os.name so later tests in the same JVM see the real value.
			System.setProperty("os.name", real);
		}
	}
}
