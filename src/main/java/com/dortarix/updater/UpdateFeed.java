/*
 * Loads the update list by trying each feed URL in order. It reads the feed and its paired
 * signature, checks them with SHA256withRSA against a key chosen by ClientUpdater.usePassword, and
 * only then parses the bytes as XML. Every file and optional_file element that passes path
 * sanitising and has the required attributes becomes an UpdateFile or OptionalUpdateFile. The
 * first feed that verifies and parses sets loaded and stops the search; any exception moves on to
 * the next URL. getBaseLocations then supplies the download mirrors.
 */
package com.dortarix.updater;

import com.dortarix.updater.A.FileUtil;
import com.dortarix.updater.B.FeedSignature;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpdateFeed {
	/**
	 * Cleared at the start of each attempt, so only the entries of the feed that loaded remain.
	 */
	private List<UpdateFile> files = new ArrayList<UpdateFile>();

	/**
	 * Base64-encoded feed addresses, decoded by feedUrl; static, so a command-line replacement
	 * also applies to any later UpdateFeed.
	 */
	private static String[] feedUrls =
		new String[] {
			"aHR0cHM6Ly9wb2tlbW1vLmV1L2ZlZWRzL3VwZGF0ZV9mZWVkLnR4dA==",
			"aHR0cHM6Ly9kbC5kcm9wYm94dXNlcmNvbnRlbnQuY29tL3UvNzY1NzU1NjEvdXBkYXRlX2ZlZWQudHh0",
			"aHR0cDovL2ZpbGVzLnBva2VtbW8uZXUvZmVlZHMvdXBkYXRlX2ZlZWQudHh0"
		};

	/**
	 * Base64-encoded signature addresses, paired with feedUrls by index.
	 */
	private static String[] sigUrls =
		new String[] {
			"aHR0cHM6Ly9wb2tlbW1vLmV1L2ZlZWRzL3VwZGF0ZV9mZWVkLnNpZzI1Ng==",
			"aHR0cHM6Ly9kbC5kcm9wYm94dXNlcmNvbnRlbnQuY29tL3UvNzY1NzU1NjEvdXBkYXRlX2ZlZWQuc2lnMjU2",
			"aHR0cDovL2ZpbGVzLnBva2VtbW8uZXUvZmVlZHMvdXBkYXRlX2ZlZWQuc2lnMjU2"
		};

	/**
	 * Taken from the feed's base_location attribute; when empty, getBaseLocations falls back to
	 * its built-in mirrors.
	 */
	private String[] baseLocations = new String[0];

	public boolean loaded = false;
	public UpdateFeed(String[] feeds, String[] sigs) {
		// Command-line feeds replace the built-in lists only when both are non-empty and of equal
		// length, since feed i is verified against signature i. loaded is set only once a feed
		// passes its signature check and parses.
		if(feeds.length>0 && feeds.length == sigs.length) {
			feedUrls = feeds;
			sigUrls = sigs;
		}
		// Load feed and verify it against its signature
		String sigAlgorithm = "SHA256withRSA";
		// ClientUpdater.usePassword must already be set, since the key is chosen once here for all
		// providers.
		PublicKey pubKey = FeedSignature.feedKey();
		if(ClientUpdater.usePassword) {
			pubKey = FeedSignature.passwordKey();
		}
		// =================================================================================
		// Cycle through the list of providers. Once one is successful, break out of the loop
		// =================================================================================
		for(int i=0;i<feedUrls.length;i++) {
			try {
				// ===========================================
				// The loading of that update feed has failed. Clear out any partially loaded
				// files, and try to load from a different feed.
				// ===========================================
				files.clear();
				
				// A failure to open or read either URL throws and moves on to the next provider.
				byte[] feedBytes = FileUtil.readAll(new URL(feedUrl(i)).openStream());
				byte[] feedSigBytes = FileUtil.readAll(new URL(sigUrl(i)).openStream());

				// Verification runs on the raw bytes before any parsing, so a feed that fails it
				// is never parsed.
				if(!FeedSignature.verify(feedBytes, feedSigBytes, pubKey, sigAlgorithm)) {
					throw new RuntimeException("Error verifying feed signature.");
				}
	
				File baseDir = new File(".");

				// Parse the THEN VALID xml bytes!
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// External entities and entity expansion are turned off so the parser neither
				// fetches nor expands content that the feed references.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				// Decodes the bytes with the platform default charset.
				InputSource xmlSource = new InputSource(new StringReader(new String(feedBytes)));
				Document xml = db.parse(xmlSource);

				// A missing update_feed element makes baseNode null and its first use throws, which
				// falls through to the next provider.
				Element baseNode = (Element)xml.getElementsByTagName("update_feed").item(0);
				// Without base_location, baseLocations stays empty, because it starts empty and
				// each failed attempt resets it.
				if(baseNode.hasAttribute("base_location")) {
					baseLocations = new String[] { baseNode.getAttribute("base_location") };
				}

				// getElementsByTagName matches all descendants, not only direct children.
				NodeList nodes = baseNode.getElementsByTagName("file");
				for(int k = 0; k < nodes.getLength(); k++) {
					Node node = nodes.item(k);
					if(node.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element)node;
						// sanitizePath checks the name against the working directory and returns
						// null to reject it; a rejected entry, or one without a hash, is logged
						// and skipped and does not fail the feed.
						String path = FileUtil.sanitizePath(baseDir, elem.getAttribute("name"));
						if(path == null){
							System.out.println("Could not load update file (" + elem.getAttribute("name") +") because it failed the sanity check");
						}else if(!elem.hasAttribute("md5")){
							System.out.println("Could not load update file (" + elem.getAttribute("name") +") because it is missing md5");
						}else if(!elem.hasAttribute("sha1")){
							System.out.println("Could not load update file (" + elem.getAttribute("name") +") because it is missing sha1");
						}else{
							boolean onlyIfNotExists = false;
							if(elem.hasAttribute("only_if_not_exists")){
								try{
									// Only the text true, ignoring case, gives true; any other
									// value leaves false.
									onlyIfNotExists = Boolean.parseBoolean(elem.getAttribute("only_if_not_exists"));
								}catch(Exception e){
									//:RETHINK: Maybe print warning?
								}
							}
							UpdateFile target = new UpdateFile(path, elem.getAttribute("md5"), elem.getAttribute("sha1"), onlyIfNotExists);
							files.add(target);
						}
					}
				}
				
				// Optional entries also need option_name, which OptionalUpdateFile matches against
				// the -optional switches.
				nodes = baseNode.getElementsByTagName("optional_file");
				for(int k = 0; k < nodes.getLength(); k++) {
					Node node = nodes.item(k);
					if(node.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element)node;
						String path = FileUtil.sanitizePath(baseDir, elem.getAttribute("name"));
						if(path == null){
							System.out.println("Could not load update file (" + elem.getAttribute("name") +") because it failed the sanity check");
						}else if(!elem.hasAttribute("md5")){
							System.out.println("Could not load update file (" + elem.getAttribute("name") +") because it is missing md5");
						}else if(!elem.hasAttribute("sha1")){
							System.out.println("Could not load update file (" + elem.getAttribute("name") +") because it is missing sha1");
						}else if(!elem.hasAttribute("option_name")){
							System.out.println("Could not load update file (" + elem.getAttribute("name") +") because it is missing option_name");
						}else{
							boolean onlyIfNotExists = false;
							if(elem.hasAttribute("only_if_not_exists")){
								try{
									onlyIfNotExists = Boolean.parseBoolean(elem.getAttribute("only_if_not_exists"));
								}catch(Exception e){
									
								}
							}
							OptionalUpdateFile target = new OptionalUpdateFile(path, elem.getAttribute("md5"), elem.getAttribute("sha1"), onlyIfNotExists, elem.getAttribute("option_name"));
							files.add(target);
						}
					}
				}
				
				loaded = true;
				return;
			}catch(Exception e) {
				System.out.println("Error loading updatefeed.");
				e.printStackTrace();
				
				// Reset the baselocation to empty's list
				baseLocations = new String[0];
			}
		}
	}

	public List<UpdateFile> getFiles() {
		return files;
	}
	/**
	 * Returns the feed's base location, or two built-in Base64-encoded mirrors when the feed gave
	 * none; ClientUpdater's disabledMirrors holds indexes into this array.
	 */
	public String[] getBaseLocations() {
		if(baseLocations.length > 0) {
			return baseLocations;
		}
		return new String[] {
			new String(DatatypeConverter.parseBase64Binary("aHR0cHM6Ly9wb2tlbW1vLmV1L2Rvd25sb2FkL2NsaWVudC8=")),
			new String(DatatypeConverter.parseBase64Binary("aHR0cDovL2ZpbGVzLnBva2VtbW8uZXUvZG93bmxvYWQvY2xpZW50Lw=="))
		};
	}

	/**
	 * i stays below feedUrls.length because of the constructor's loop bound; sigUrls has the same
	 * length either way.
	 */
	private static String feedUrl(int i) {
		return new String(DatatypeConverter.parseBase64Binary(feedUrls[i]));
	}

	private static String sigUrl(int i) {
		return new String(DatatypeConverter.parseBase64Binary(sigUrls[i]));
	}
}
