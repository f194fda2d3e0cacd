/*
 * Closes a stream, skipping null and swallowing any IOException from close.
 */
package com.galvetia.common.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) return;

		try {
			closeable.close();
		} catch (IOException e) {
			// ignore
		}
	}
}
