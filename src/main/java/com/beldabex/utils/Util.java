/*
 * Copies a file in 4 KB chunks after creating the target's parent folders, and closes both streams
 * even when a read or write fails.
 */
package com.beldabex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {
	// 把 fromFile 复制到 toFile（第一个参数是目标）
	public static void copyfile(String toFile, String fromFile) throws IOException {
		File to = new File(toFile);
		to.getParentFile().mkdirs();
		InputStream in = new FileInputStream(fromFile);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[4096];
				int read;
				// read returns -1 at end of file, and only the bytes actually read are written.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
