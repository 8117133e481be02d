package com.sec.android.mal;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the core service: handle hashing and the access rule for client packages.
 */
public class Utils {

	/**
	 * SHA-1 digest of the string's UTF-8 bytes (20 bytes).
	 */
	public static byte[] stringSHA1(String text) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A package may use MAL when it is MAL itself or is signed with the same certificate; unknown
	 * packages are refused.
	 */
	public static boolean isAppAllowed(Context context, String packageName) {
		String own = context.getPackageName();
		if (own.equals(packageName))
			return true;
		return context.getPackageManager().checkSignatures(own, packageName) == PackageManager.SIGNATURE_MATCH;
	}
}
