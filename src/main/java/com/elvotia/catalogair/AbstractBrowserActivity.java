/*
 * Lets the user browse the device file system in a list, while subclasses decide which entries are
 * listed, what counts as the root, what picking a file does and what OK does. onCreate takes a
 * start folder from the "default_folder" intent extra, falls back to the app's external files
 * directory, then wires up the list and buttons. Each move (tapping a folder or "..", or pressing
 * back) updates currentFolder, retitles the window, calls handleOkButton and rebuilds the list
 * through getFolders. The click listener reads from the same files list that getFolders refills,
 * and initControls must follow setContentView because it looks up the views.
 */
package com.elvotia.catalogair;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.adapters.FileBrowserAdapter;
import com.elvotia.catalogair.helpers.VibrateHelper;
import com.elvotia.catalogair.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base activity for browsing files and folders
 *
 */
public abstract class AbstractBrowserActivity extends Activity implements android.view.View.OnClickListener {
	public static final String TAG = AbstractBrowserActivity.class.getSimpleName();

	/**
	 * Backing list for the adapter, rebuilt on every getFolders call; when a parent entry is shown
	 * it sits at index 0 and has a null path.
	 */
	private final List<FileData> files = new ArrayList<FileData>();
	/**
	 * Folder whose contents are listed; null until onCreate resolves a start folder.
	 */
	protected File currentFolder = null;
	protected String defaultFolder;
	private FileBrowserAdapter adapter;

	private ListView foldersListView = null;
	protected Button okButton = null;
	private Button cancelButton = null;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Without extras there is no default folder either, so the fallback below applies.
		String defaultFolder = getIntent().getStringExtra("default_folder");

		// The local variable shadows the field, which is set later through setDefaultFolder. The
		// fallback applies when the extra is blank or names a path that does not exist; if the
		// external files directory is also unavailable, the layout is still inflated and the
		// activity is finished.
		try{
			if(TextUtils.isEmpty(defaultFolder) || !(new File(defaultFolder)).exists()){
				File externalFilesDir = getExternalFilesDir(null);
				if(externalFilesDir != null){
					defaultFolder = externalFilesDir.getAbsolutePath();
				} else {
					Toast.makeText(this, getString(R.string.sdCardError) + ": " + StringUtils.safe(defaultFolder), Toast.LENGTH_LONG).show();
					setContentView(R.layout.folder_browser);
					initControls();
					finish();
				}
			}
		}catch(Exception e){
			Crashlytics.logException(e);
			Toast.makeText(this, getString(R.string.sdCardError) + ": " + StringUtils.safe(defaultFolder), Toast.LENGTH_LONG).show();
			setContentView(R.layout.folder_browser);
			initControls();
			finish();
		}

		// Execution continues past the finish() calls above; an empty path here ends the activity,
		// and any other path sets up the browser on it.
		if(TextUtils.isEmpty(defaultFolder)) {
			Toast.makeText(this, getString(R.string.defaultAppFolderRetrievalFailure), Toast.LENGTH_LONG).show();
			finish();
		} else {
			currentFolder = new File(defaultFolder);

			setDefaultFolder(defaultFolder);

			setContentView(R.layout.folder_browser);
			initControls();

			okButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
			// OK starts disabled; subclasses enable it in handleOkButton or in their own onCreate.
			okButton.setEnabled(false);
			foldersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row id is used as an index into files, so the adapter's ids must equal
					// row positions.
					int selectedRow = (int) id;
					FileData file = files.get(selectedRow);

					// Only the first row can be the parent entry. Tapping it moves up one level,
					// or shows a toast and logs an error when getParent returns nothing, as it
					// does for the file-system root.
					if (selectedRow == 0 && file.getName().equals("..")) {
						String parentPath = currentFolder.getParent();
						if(!TextUtils.isEmpty(parentPath)) {
							currentFolder = new File(parentPath);
						} else {
							Toast.makeText(AbstractBrowserActivity.this, "Failed to access parent folder", Toast.LENGTH_LONG).show();
							Crashlytics.logException(new Exception("Failed to open parent folder: " + (currentFolder == null ? "null" : StringUtils.safe(currentFolder.getPath()))));
						}
					} else {
						if(file.isDirectory) {
							String filePath = file.getPath();
							if(!TextUtils.isEmpty(filePath)) {
								currentFolder = new File(filePath);
							} else {
								Toast.makeText(AbstractBrowserActivity.this, "Failed to access folder", Toast.LENGTH_LONG).show();
								Crashlytics.logException(new Exception("Failed to open folder: " + currentFolder.getPath() + "/" + (file.getName() == null ? "" : file.getName())));
							}
						} else {
							// A plain file leaves currentFolder unchanged, and the subclass
							// decides what selecting it means.
							handleSelectedFile(file);
						}
					}

					String curPath = currentFolder.getPath();
					setTitle(curPath);
					handleOkButton(curPath);	 

					// The list is rebuilt even when the folder did not change, such as after a
					// file tap.
					getFolders(currentFolder);
				}
			});

			getFolders(currentFolder);
		}
	}

	protected abstract void handleSelectedFile(FileData selectedFile);

	protected abstract void handleOkButton(String curPath);

	protected void setDefaultFolder(String folder) {
		defaultFolder = folder;
	}

	/**
	 * Keeps the entries that pass isValidFile and sorts them with directories first and then by
	 * name, ignoring case. Unless isRootFolder reports the root, it then prepends "..". A null
	 * folder gives an empty list, and an unreadable directory (listFiles returns null) gives only
	 * the parent entry. Each call installs a new adapter over the refilled list.
	 */
	protected void getFolders(File folder) {
		// sort file/folder
		files.clear();
		boolean displayParentFolder = false;
		if (folder != null) {
			String path = folder.getPath();
			displayParentFolder = !isRootFolder(path);

			File[] items = folder.listFiles();
			if (items != null) {
				for (File file : items) {
					if(isValidFile(file)) {
						files.add(new FileData(file.getName(), file.getPath(), file.isDirectory()));
					}		
				}
			}
		}
		Collections.sort(files, new FileDataComparable());
		if (displayParentFolder) {
			// The parent entry is added after sorting so it stays first whatever its name; its
			// path is null, so moving up relies on currentFolder.getParent instead.
			files.add(0, new FileData("..", null, true));
		}
		adapter = new FileBrowserAdapter(this, R.layout.folder_browser_list_row, files);
		adapter.setNotifyOnChange(true);
		foldersListView.setAdapter(adapter);
	}

	protected abstract boolean isValidFile(File file);

	public String getSelectedFolder() {
		return currentFolder.getPath();
	}

	/**
	 * Finds the list and buttons in the folder_browser layout, so it must run after
	 * setContentView; it also titles the window with the current folder when one is set.
	 */
	protected void initControls() {
		if(currentFolder != null) {
			setTitle(currentFolder.getPath());
		}

		foldersListView = findViewById(R.id.list);
		foldersListView.setItemsCanFocus(false);
		okButton = findViewById(R.id.okButton);
		cancelButton = findViewById(R.id.cancelButton);
	}

	/**
	 * /!\ Consider the ".." folder in the list files as the parent folder
	 * @return true of a parent folder is displayed, false else
	 */
	private boolean canDisplayParentFolder() {
		boolean res = false;
		if (currentFolder != null) {
			String path = currentFolder.getParent();
			if (path != null) {
				// True only when currentFolder has a parent and the first list entry is "..", so
				// the answer follows what getFolders last displayed.
				if (!files.isEmpty()) {
					res = "..".equals(files.get(0).getName());
				}
			}
		}
		return res;
	}

	@Override
	public void onBackPressed() {
		// Back steps up one folder just like tapping ".."; at the top it vibrates instead of
		// closing, so leaving goes through Cancel and exitActivity.
		if(canDisplayParentFolder()){
			currentFolder = new File(currentFolder.getParent());
			String path = currentFolder.getPath();
			setTitle(path);
			handleOkButton(path);
			getFolders(currentFolder);

		} else {
			VibrateHelper.vibrate(this, 100L);
		}
	}

	/**
	 * Puts directories before files and sorts by name within each group, ignoring case; for
	 * example, folders "b" and "A" and the file "a.txt" sort as A, b, a.txt. Names must not be
	 * null.
	 */
	public class FileDataComparable implements Comparator<FileData> {
		/** {@inheritDoc} */
		public int compare(FileData f1, FileData f2) {
			int res = 0;
			if (f1.isDirectory == f2.isDirectory) {
				res = f1.getName().compareToIgnoreCase(f2.getName());
			} else {
				if (f1.isDirectory()) {
					res = -1;
				} else {
					res = 1;
				}
			}
			return res;
		}
	}

	/**
	 * Snapshot of one listed entry taken when the list is built; changes on disk show up only
	 * after the next getFolders call.
	 */
	public static class FileData {
		private final String name;
		private final String path;
		private final boolean isDirectory;

		public FileData(String name, String path, boolean directory) {
			super();
			this.name = name;
			this.path = path;
			this.isDirectory = directory;
		}

		public String getName() {
			return name;
		}

		public boolean isDirectory() {
			return isDirectory;
		}

		public String getPath() {
			return path;
		}
	}

	protected abstract boolean isRootFolder(String path);

	/**
	 * <ul>
	 * <li>R.id.okButton : return the last selected folder or the default folder</li>
	 * <li>R.id.cancelButton : return nothing</li>
	 * </ul>
	 * 
	 * {@inheritDoc}
	 */
	public void onClick(View view) {
		// Cancel runs the subclass hook before exitActivity so a result can be set before the
		// activity closes; OK leaves closing to onOk.
		switch (view.getId()) {
		case R.id.okButton:
			onOk();
			break;
		case R.id.cancelButton:
			onCancel();
			exitActivity();
			break;
		default:
			break;
		}
	}

	protected abstract void onOk();

	protected void onCancel() {
		// Nothing to do ...
	};

	/**
	 * Calls the platform's back handling directly, skipping the overridden onBackPressed, which
	 * would otherwise move up a folder.
	 */
	protected void exitActivity() {
		super.onBackPressed();
	}
}
