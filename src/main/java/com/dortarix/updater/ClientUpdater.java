/*
 * Parses command-line switches into static settings, then drives one update pass. run loads a
 * signed UpdateFeed, compares each listed file's local MD5 and SHA1 with the feed's values, and
 * calls downloadFile for each mismatch. downloadFile walks the mirror list until one copy
 * verifies, then replaces the old file. usePassword and optionalFiles must be set before run,
 * since UpdateFeed and OptionalUpdateFile read them, and disabledMirrors stays filled across files
 * so a failed mirror is skipped for the rest of the pass.
 */
package com.dortarix.updater;

import com.dortarix.updater.A.FileUtil;
import com.dortarix.updater.A.OperatingSystem;
import com.dortarix.updater.C.UpdaterWindow;

import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JOptionPane;

public class ClientUpdater {

	/**
	 * Set by -auth_password even when no value follows the colon; UpdateFeed then verifies with
	 * the password key, while main installs no Authenticator.
	 */
	public static boolean usePassword = false;
	public static boolean quick = false;
	public static boolean repair = false;
	/**
	 * Lowercased option names from -optional switches; OptionalUpdateFile looks up its own
	 * lowercased name in this list.
	 */
	public static List<String> optionalFiles = new ArrayList<String>();
	private static UpdaterWindow window = null;
	/**
	 * Indexes into feed.getBaseLocations() that failed a download or hash check; never cleared, so
	 * a mirror stays skipped for every later file in the run.
	 */
	private static HashSet<Integer> disabledMirrors = new HashSet<Integer>();
	/**
	 * Most recent mirror failure message, shown once every mirror has been tried for a file.
	 */
	private static String lastError = null;

	public static void main(String[] args) {
		int ver = 0;
		String[] feedUrls = new String[0];
		String[] sigUrls = new String[0];
		final String authPassword;
		String password = "";

		// Each switch is matched by prefix and its value is the second colon-separated segment, so
		// -revision:42 gives ver 42; a missing or unparsable value keeps the default.
		for(String str : args) {
			if(str.startsWith("-revision")) {
				try {
					ver = Integer.parseInt(str.split(":")[1]);
				}catch(Exception e) {

				}
			}else if(str.startsWith("-updater_feeds")) {
				try {
					String value = str.split(":")[1];
					// A comma-separated value becomes several entries, e.g. a,b gives {a, b};
					// UpdateFeed pairs feed and signature lists by index.
					if(value.contains(",")) {
						feedUrls = value.split(",");
					}else{
						feedUrls = new String[] { value };
					}
				}catch(Exception e) {
					feedUrls = new String[0];
				}
			}else if(str.startsWith("-updater_sigs")) {
				try {
					String value = str.split(":")[1];
					if(value.contains(",")) {
						sigUrls = value.split(",");
					}else{
						sigUrls = new String[] { value };
					}
				}catch(Exception e) {
					sigUrls = new String[0];
				}
			}else if(str.startsWith("-auth_password")) {
				ClientUpdater.usePassword = true;
				try {
					password = str.split(":")[1];
				}catch(Exception e) {
					//ignore
				}
			}else if(str.startsWith("-quick")){
				ClientUpdater.quick = true;
			}else if(str.startsWith("-repair")){
				ClientUpdater.repair = true;
			}else if(str.startsWith("-optional")){
				try {
					String value = str.split(":")[1];
					String lower = value.toLowerCase();
					optionalFiles.add(lower);
					System.out.println("Adding optional: "+lower);
				}catch(Exception e) {
					//ignore
				}
			}
		}
		// Copied into a final local so the anonymous Authenticator below can capture it.
		authPassword = password;

		if(!authPassword.isEmpty()) {
			// Installed process-wide, so any later URL connection that receives an authentication
			// challenge answers with the fixed user name and this password.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication("authuser", authPassword.toCharArray());
				}
			});
		}

		// Puts the updater and operating system into the HTTP user agent; if this throws, the
		// error is ignored and requests use the default agent.
		try {
				System.setProperty("http.agent", "Mozilla/5.0 (PokeMMO; Updater; " + OperatingSystem.detect().getName() + ")");
		}catch(Exception e) { }

		run(ver, feedUrls, sigUrls);
	}

	/**
	 * Call after main's flags are set. Creates the status window, loads the feed and processes
	 * every file, then exits the JVM; the one exception is a feed that fails to load, where it
	 * returns after reporting the error.
	 */
	public static void run(int version, String[] feedUrls, String[] feedSigs) {
		window = new UpdaterWindow();

		window.setStatus("Loading...", -1);
		if(!quick) {
			try { Thread.sleep(5000); }catch(Exception e) { }
		}

		boolean success = true;

		window.setStatus("Loading "+(repair ? "Repair" : "Update")+" Information...", -1);
		UpdateFeed feed = new UpdateFeed(feedUrls, feedSigs);
		if(!feed.loaded) {
			showError("Failed to load update information.");
			return;
		}

		window.setStatus("Downloading updates...", 0);
		int filesChecked = 0;

		// Clamped to at least 1 so the progress percentage below cannot divide by zero when the
		// feed lists no files.
		int size = feed.getFiles().size();
		if(size < 1) {
			size = 1;
		}
		loop:
		for(UpdateFile file : feed.getFiles()) {
		    
		    // Entries skipped here or by the only_if_not_exists check do not increase
		    // filesChecked, so progress counts only hashed files.
		    if(!file.shouldDownload()){
		        continue loop;
		    }
		    
			String md5Sum = file.md5;
			String sha1Sum = file.sha1;

			// An only_if_not_exists entry is left alone once any local copy exists, whatever its
			// content; otherwise both hashes must match or the file is downloaded.
			if(file.onlyIfNotExists && new File(file.path).exists()){
				System.out.println("File already exist for 'only_if_not_exists' file: "+file.path);
				continue loop;
			}else{
				String localMd5Sum = FileUtil.hash("MD5", file.path);
				String localSha1Sum = FileUtil.hash("SHA1", file.path);

				if(!md5Sum.equalsIgnoreCase(localMd5Sum) || !sha1Sum.equalsIgnoreCase(localSha1Sum)) {
					// Progress is filesChecked as a percentage of size, e.g. 3 of 12 files gives
					// 25.
					window.update(" - " + file.path + " needs updated. Updating...", (filesChecked * 100) / size);
					System.out.println("MD5/SHA1 mismatch for " + file.path);
					System.out.println("Wanted MD5: " + md5Sum + " | Actual: " + localMd5Sum);
					System.out.println("Wanted SHA1: " + sha1Sum + " | Actual: " + localSha1Sum);

					// The first file that no mirror can supply ends the loop, leaving later files
					// unchecked.
					if(!downloadFile(feed, file, version)) {
						success = false;
						break loop;
					}
				}else{
					window.update(" - " + file.path + " is up to date.", (filesChecked * 100) / size);
					System.out.println("MD5/SHA1 match for " + file.path);
				}
			}
			filesChecked++;
		}

		if(success == false) {
			showError("There was an error downloading "+(repair ? "repairs" : "updates")+".\n\nAutoupdates may currently be unavailable.\nPlease attempt again later, or redownload the client from https://game-client.example.");
			// Exits with 0 here, and with 1 after a successful update below.
			System.exit(0);
		}else{
			window.setStatus("Done with update!", 100);

			//Restart client if possible
			boolean launched = false;
			OperatingSystem os = OperatingSystem.detect();
			// The client is relaunched only on Windows and only when its executable is in the
			// working directory; otherwise the user is asked to restart it.
			switch(os) {
			    case WINDOWS:
    			        if(new File("PokeMMO.exe").exists()) {
    					try {
    						Runtime.getRuntime().exec("PokeMMO.exe");
    						launched = true;
    					}catch(Exception e) {
    						e.printStackTrace();
    					}
    				}
    				break;
                default:
    				
    			
			}

			if(!launched) {
				showError((repair ? "Repair" : "Update")+" successful. Please restart the client.");
			}

			System.exit(1);
		}
	}

	/**
	 * Tries each mirror that is not yet disabled, in index order, downloading base + path +
	 * ?r=version into path.TEMPORARY; e.g. base B/ and path data/x.bin with version 5 fetch
	 * B/data/x.bin?r=5. Returns true once a copy passes both hashes and replaces the old file.
	 */
	private static boolean downloadFile(UpdateFeed feed, UpdateFile file, int version) {
		String[] baseLocations = feed.getBaseLocations();
		String md5Sum = file.md5;
		String sha1Sum = file.sha1;

		for(int i = 0; i < baseLocations.length; i++) {
			//make sure this mirror hasn't failed already
			if(!disabledMirrors.contains(i)){

				//try download
				if(!FileUtil.download(baseLocations[i] + file.path+"?r="+version, file.path + ".TEMPORARY")) {
					// The message is only recorded here; it is shown after all mirrors fail.
					setLastError("Failed to download file "+file.path+" from mirror "+i);

					// Failed to download
					disableMirror(i);
				} else {
					System.out.println("Downloaded new "+file.path + ".TEMPORARY");

					File newFile = new File(file.path + ".TEMPORARY");
					String newMd5Sum = FileUtil.hash("MD5", file.path + ".TEMPORARY");
					// MD5 is checked first and SHA1 only if MD5 matched; a failure on either
					// deletes the temporary file and disables the mirror before moving on to the
					// next one.
					if(!md5Sum.equalsIgnoreCase(newMd5Sum)) {

						setLastError("Newly downloaded "+file.path + ".TEMPORARY failed MD5 check."+"\nExpected hash: "+md5Sum+"\nActual hash: "+newMd5Sum+"\nMirror:"+i);
						if (newFile.isFile() && newFile.exists()) newFile.delete();
						disableMirror(i);
					} else {
						String newSha1Sum = FileUtil.hash("SHA1", file.path + ".TEMPORARY");
						if (!sha1Sum.equalsIgnoreCase(newSha1Sum)) {
							setLastError("Newly downloaded "+file.path + ".TEMPORARY failed SHA1 check."+"\nExpected hash: "+sha1Sum+"\nActual hash: "+newSha1Sum+"\nMirror:"+i);
							if(newFile.isFile() && newFile.exists()) newFile.delete();
							disableMirror(i);
						} else {
							//success
							File oldFile = new File(file.path);
							// The old file is removed before renameTo, whose behaviour onto an
							// existing file depends on the platform; a failed delete aborts this
							// file instead of trying another mirror.
							if (oldFile.isFile() && oldFile.exists()) {
								if(!oldFile.delete()) {
									showError("Unable to delete old " + oldFile.getPath() + "\nIs the game still running?");
									return false;
								}
							}

                                                        if(!newFile.renameTo(oldFile)) {
								showError("Unable to rename "+newFile.getPath()+" to "+oldFile.getPath());
								return false;
							}
							return true;
						}
					}
				}
			}
		}

		// Reached only after every mirror failed or was already disabled; if none was tried for
		// this file, lastError still holds an earlier file's message.
		if(null != lastError) {
			showError(lastError);
		}

		return false;
	}

	private static void disableMirror(int mirrorIndex) {
		disabledMirrors.add(mirrorIndex);
		System.out.println("Disabling mirror "+mirrorIndex);
	}

	/**
	 * Updates the window when one exists, then blocks on a modal dialog until the user closes it.
	 */
	private static void showError(String error) {
		if(null != window) {
			window.setStatus(error, -1);
		}
		JOptionPane.showMessageDialog(null, error);
		System.out.println(error);
	}
	
	private static void setLastError(String error){
	    lastError = error;
	    System.out.println(error);
	}

}
