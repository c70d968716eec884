package com.elvotia.pictbase.ws;

import java.io.File;

/**
 * One part of a multipart/form-data request: a text value, or a file with its content type.
 */
public class PostParameter {
	private final String name;
	private final String value;
	private final File file;
	private final String contentType;

	/**
	 * A text part: file and content type are null.
	 */
	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
		this.file = null;
		this.contentType = null;
	}

	/**
	 * A file part: value is null. Which of value and file is non-null tells the two kinds apart.
	 */
	public PostParameter(String name, File file, String contentType) {
		this.name = name;
		this.value = null;
		this.file = file;
		this.contentType = contentType;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public File getFile() {
		return file;
	}

	public String getContentType() {
		return contentType;
	}
}
