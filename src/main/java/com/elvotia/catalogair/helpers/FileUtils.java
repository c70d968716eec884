/*
 * Static helpers for local files and file names. Existence checks, deletion, folder creation and
 * renaming wrap java.io.File directly. Copying and reading add stream and channel handling,
 * closing what they open in finally blocks so an IOException still propagates after cleanup.
 * escapeFileName relies on the static block having sorted ILLEGAL_CHARACTERS before its first
 * binary search, and getFileMimeType builds on getFileExtension.
 */
package com.elvotia.catalogair.helpers;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

public class FileUtils {

	/**
	 * Characters replaced when escaping a file name
	 */
	private static final char[] ILLEGAL_CHARACTERS = { '.', '#', '|', '\\', '?', '*', '<', '"', ':', '>', '%', '/' };

	public static final String FILE_HEADER = "file://";

	/**
	 * Buffer size to read a file
	 */
	private static final int BUFFER_SIZE = 8096;

	private static final String TAG = FileUtils.class.getSimpleName();
	public static final String PARENT_FOLDER = "..";

	static {
		// Arrays.binarySearch in escapeFileName only gives correct answers on a sorted array;
		// sorting once at class load lets the declaration list the characters in any order.
		Arrays.sort(ILLEGAL_CHARACTERS);
	}

	/**
	 * Tests if a file exists at specified path
	 * @param path
	 * @return true if the file exists
	 */
	public static boolean exists(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Deletes the file at the specified path
	 * @param path
	 * @return true if the file is successfully deleted
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		return file.delete();
	}

	/**
	 * mkdirs also creates any missing parent folders; a null or empty path does nothing.
	 */
	public static void ensureFolderExists(String path) {
		if (!TextUtils.isEmpty(path)) {
			File folder = new File(path);
			if (!folder.exists()) {
				folder.mkdirs();
			}
		}
	}

	public static String extractFileName(String url) {
		String fileName = "";

		if (!TextUtils.isEmpty(url)) {
			StringTokenizer st = new StringTokenizer(url, "/");
			String current = "";
			StringBuilder sb = new StringBuilder();
			while (st.hasMoreTokens()) {
				current = st.nextToken();
				sb.append(current);
			}

			if (TextUtils.isEmpty(current) || url.endsWith("/")) {
				fileName = sb.toString();
				if (TextUtils.isEmpty(fileName)) {
					fileName = url;
				}
			}
			else {
				fileName = current;				
			}
		}

		return fileName;
	}

	/**
	 * The source stream is opened before the try, so a missing source throws before anything needs
	 * closing; FileOutputStream creates or truncates the destination.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		FileInputStream fIn = new FileInputStream(source);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(destination);
			FileChannel src = fIn.getChannel();
			FileChannel dst = fOut.getChannel();
			try {
				// Copies the whole source in one transferTo call starting at offset 0; the
				// channels are closed in the inner finally and the streams quietly in the outer
				// one.
				src.transferTo(0, src.size(), dst);
			}
			catch (IOException e) {
				throw e;
			}
			finally {
				if (src != null) {
					src.close();
				}
				if (dst != null) {
					dst.close();
				}
			}
		}
		finally {
			IOUtils.closeQuietly(fIn);
			IOUtils.closeQuietly(fOut);
		}
	}

	/**
	 * The method to read text from a file and return the resulting string.
	 * 
	 * @param path - the path of the file to read from.
	 * @return the text file content, or an empty string if path is null
	 * @throws IOException 
	 */
	public static String getFileContentAsText(String path) throws IOException {
		String result = "";
		BufferedReader isReader = null;

		if ( path != null ) {
			try {
				// The file is always decoded as UTF-8, whatever encoding it was written in.
				isReader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"), BUFFER_SIZE);
				char[] buffer = new char[BUFFER_SIZE];
				int bufferLength;

				StringBuilder resultBuffer = new StringBuilder();

				// read returns -1 at end of file; only the filled part of the buffer is appended,
				// since the last read is usually shorter than BUFFER_SIZE.
				while ((bufferLength = isReader.read(buffer)) > -1) {
					resultBuffer.append(buffer, 0, bufferLength);
				}

				result = resultBuffer.toString();
			}
			finally {
				IOUtils.closeQuietly(isReader);
			}
		}

		return result;		
	}

	public static boolean rename(String currentOrderInvoiceFolder, String newFolderPath) {
		// Returns renameTo's result; false means nothing was moved.
		return (new File(currentOrderInvoiceFolder)).renameTo(new File(newFolderPath));
	}

	/**
	 * Replaces each illegal character with '_', e.g. "report.v2:final" gives "report_v2_final", so
	 * dots are replaced as well; null or empty input gives "".
	 */
	public static String escapeFileName(String fileName) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(fileName)) {
			int len = fileName.length();
			for (int i = 0; i < len; i++) {
				char c = fileName.charAt(i);
				if (Arrays.binarySearch(ILLEGAL_CHARACTERS, c) < 0) {
					sb.append(c);	
				}
				else {
					sb.append('_');
				}
			}			
		}

		return sb.toString();
	}

	public static String getFileMimeType(String path) {
		String mimeType = "";
		if (!TextUtils.isEmpty(path)) {
			String extension = FileUtils.getFileExtension(path);
			if (!TextUtils.isEmpty(extension)) {
				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				// MimeTypeMap returns null for an extension it does not know, so callers can get
				// null here as well as "".
				mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
			}
		}
		
		return mimeType;
	}

	/**
	 * Tries MimeTypeMap's URL-based extraction first and, when that yields nothing, takes the text
	 * after the last dot. A path ending in a dot gives "", and a dot only in a folder name, as in
	 * "dir.v1/file", makes the fallback return "v1/file".
	 */
	public static String getFileExtension(String path) {
		String fileExtension = "";
		if (!TextUtils.isEmpty(path)) {
			fileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
			if (TextUtils.isEmpty(fileExtension)) {
				int dotPos = path.lastIndexOf(".");
				if (dotPos != -1 && dotPos < path.length()) {
					fileExtension = path.substring(dotPos + 1);
				}
			}
		}

		return fileExtension;
	}
}
