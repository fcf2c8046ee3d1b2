/*
 * Stand-in for the JDK's old sun.misc.BASE64Decoder, which JDK 17 no longer has
 * (utils/Compatibility.java imports it). Only decodeBuffer(String), decoding with
 * java.util.Base64's MIME decoder.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
