/*
 * Hashes bytes with SHA-256 and renders the 32-byte digest as hex.
 */
package example;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha {
	// lowercase hex SHA-256 of the bytes
	public static String sha256(byte[] data){
		try {
			StringBuilder hex=new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data)){
				// Two digits per byte, padded, so 0x0a gives "0a" and the result is always 64
				// characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
