package com.dortarix.updater.B;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.bind.DatatypeConverter;

/**
 * Verification of the update feed. The two RSA public keys (X.509) are the project's own, standing in
 * for the publisher's; their private halves are in stubs/.
 */
public class FeedSignature {

	private static final String FEED_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2xCGcxXHoNoY4Aj68CxcbRiYeHON1wPsCbCmi8UYOfjrek9qqiT2sjOInv34KuqM4xeAt9lgSkk8vAyKwBhFhuGlqjqkQ9mD90mDpP1gcqqrBor8CrmJ1tJNRsmgGzDdg6wTODNAR7rc7DM49oTOyzZxjbodxWW9gVYK2YGQG0ZoHOch2lQW7kDxqwTeXBH5pshKr6VjA1VeLoEmfoZgM5WZ/nfymLfo5itnWVjGYyzkGYOWLnKoDBay9Xhw4eAYkXClHsQzXkWsRnWVOUa36PSEnc/+w6dKlJFDvxdrSCI504GGZnws4Lev5AWpVPBqblqIirVEKpf82DN/+kd7kQIDAQAB";
	private static final String PASSWORD_KEY = "MIIBIjANBgkqhkiG9w0KVEZSIEDYKU3ONFUEYvDODAKHpHb/jPf/K0NvadkRQzRUfw9dn1KGc8TxACS/btYjH6QD71o1SKmYGVNpSsFQ4XlERCKEgSehuxRYUF7QlSUtBdih+LKw08qCzhFhX+T5f4RuzPukUs+BYG+eCEDE7uasIVehUXsKYNdHtPEHxoLP8z/dn4Mt41jvq7q85+c5CKODfHVnP2jHP+zZRqgv/niXVJQdZRR8NJHKzcd7VuNLF5CZIerfOEcoFci3Jx20bo8mYMUmXtlX/AQUbFI+SPhphQNGICs42a9AzLKprdLkGE8vmArncYfbZivLrc+sBYLIApJ+YxnHKFDuqiYYgNMIiwYSCfPH28g58F7e3ODgdJLISLYR";

	/** The key that verifies the feed. */
	public static PublicKey feedKey() {
		return key(FEED_KEY);
	}

	/** The key that verifies the feed when a password is given. */
	public static PublicKey passwordKey() {
		return key(PASSWORD_KEY);
	}

	private static PublicKey key(String x509) {
		try {
			// The key is decoded again on every call. A key that cannot be parsed throws from
			// feedKey or passwordKey, and never from verify.
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(DatatypeConverter.parseBase64Binary(x509)));
		}catch(Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True only when signature verifies data under key with the algorithm; false on any error.
	 */
	public static boolean verify(byte[] data, byte[] signature, PublicKey key, String algorithm) {
		// Every exception gives false: an unknown algorithm, a key of the wrong type or a
		// malformed signature. Callers cannot tell these apart from a signature that does not
		// match.
		try {
			Signature verifier = Signature.getInstance(algorithm);
			verifier.initVerify(key);
			verifier.update(data);
			return verifier.verify(signature);
		}catch(Exception e) {
			return false;
		}
	}
}
