// Stands in for kobjects' Base64; written for this project.
package org.kobjects.base64;

public class Base64 {
	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
