/*
 * Turns the browser into a folder picker: only directories are listed and OK is always enabled. OK
 * returns the current folder's absolute path in the "folder" extra with RESULT_OK, and Cancel
 * returns RESULT_CANCELED. An empty path or "/" counts as the root.
 */
package com.elvotia.catalogair;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

/**
 * Folder Browser activity
 *
 */
public class FolderBrowserActivity extends AbstractBrowserActivity {
	public static final String TAG = FolderBrowserActivity.class.getSimpleName();

	protected final static int RESULT_FAILURE = 10;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Enabled right after the base onCreate disables it, so the start folder can be picked
		// without moving.
		okButton.setEnabled(true);
	}

	protected void handleOkButton(String curPath) {
		okButton.setEnabled(true);
	}

	public String getSelectedFolder() {
		return currentFolder.getPath();
	}
	
	@Override
	protected void setDefaultFolder(String folder) {
		this.defaultFolder = folder;
	}

	@Override
	protected boolean isValidFile(File file) {
		return file != null && file.isDirectory();
	}

	/**
	 * <ul>
	 * <li>R.id.okButton : return the last selected folder or the default folder</li>
	 * </ul>
	 * 
	 * {@inheritDoc}
	 */
	protected void onOk() {
		Intent intent = getIntent();
		intent.putExtra("folder", currentFolder.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * <ul>
	 * <li>R.id.cancelButton : return nothing</li>
	 * </ul>
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void onCancel() {
		setResult(RESULT_CANCELED, getIntent());
	}

	@Override
	protected boolean isRootFolder(String path) {
		return TextUtils.isEmpty(path) || "/".equals(path);
	}
	
	/** {@inheritDoc} */
	@Override
	public void setTitle(java.lang.CharSequence title) {
		// The title is converted to a plain String before it is passed on, so it must not be null.
		super.setTitle(title.toString());
	}

	protected void handleSelectedFile(FileData selectedFile) {
		//nothing to do
	}
}
