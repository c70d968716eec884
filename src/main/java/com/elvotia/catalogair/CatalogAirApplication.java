/*
 * Application object that holds state shared across screens: a static instance, preferences,
 * screen size, display density, the last known network status, the category cache, the current
 * cart command id, terms-of-service files and the SQLCipher database handle. onCreate sets up
 * Crashlytics and the device id before reading the configuration, and enables StrictMode with
 * logging only. initializeDb resets the DAO singletons and the structure helper before opening the
 * database for a login. toast can be called from anywhere because it routes through a static
 * handler.
 */
package com.elvotia.catalogair;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.dao.ContactDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.dao.ProductStructureDAO;
import com.elvotia.catalogair.dao.RelationDAO;
import com.elvotia.catalogair.dao.StructureDAO;
import com.elvotia.catalogair.dao.StructureFieldDAO;
import com.elvotia.catalogair.helpers.CatalogAirDB;
import com.elvotia.catalogair.helpers.CategoryHelper;
import com.elvotia.catalogair.helpers.EnvironmentHelper;
import com.elvotia.catalogair.helpers.NetworkHelper;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.helpers.StructureHelper;
import com.elvotia.catalogair.utils.Settings;
import com.elvotia.catalogair.utils.StringUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CatalogAirApplication extends MultiDexApplication {
    public static final boolean IS_SALESFORCE_BUILD = true;
	
	private static CatalogAirApplication instance;
	private SharedPreferences preferences; 
	private boolean isLargeScreen;
	
	/**
	 * Stays null until initializeDb receives a login; onCreate passes null, so no database is
	 * opened at startup.
	 */
	private SQLiteDatabase db = null;
	
	private Map<String, Integer> categories = null;
	private float density = 1;
	private long currentCommandId = -1;
	private boolean lastNetworkConnectionStatus = false;
	
	private List<File> tosFiles = new ArrayList<File>();
	
	//start : used to display Toasts from anywhere
	private static final int TOAST_MESSAGE = 1;
	
	/**
	 * Created when the class is initialized and bound to that thread's looper; each TOAST_MESSAGE
	 * it receives shows a long toast using the application context.
	 */
	private static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case TOAST_MESSAGE:
				Toast.makeText(CatalogAirApplication.getInstance(), (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			default :
			}
		}
	};
	
	/**
	 * Null or empty messages are dropped; any other message is sent to the handler, so the toast
	 * shows on the handler's thread instead of the caller's.
	 */
	public void toast(String message) {
		if(!TextUtils.isEmpty(message)) {
			Message msg = handler.obtainMessage();
			msg.what = TOAST_MESSAGE;
			msg.obj = message;
			handler.sendMessage(msg);
		}
    }
	//end : used to display Toasts from anywhere
	
	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		instance = this;
		//initialize device id (for Settings usage)
		EnvironmentHelper.initializeDeviceId(this);
		Crashlytics.setUserIdentifier(StringUtils.safe(Settings.getInstance().getDeviceId()));
		
		// True only for the LARGE size bucket; an XLARGE screen does not match and gives false.
		isLargeScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setLastNetworkConnectionStatus(NetworkHelper.isConnected(this));
		
		initializeDb(null);
		density = getResources().getDisplayMetrics().density;
		
		initialiseTosFiles();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());
	}

	public void initializeDb(String login) {
		//reset Manager & DAO instances
		CommandDAO.reset();
		CommandLineDAO.reset();
		ContactDAO.reset();
		ProductDAO.reset();
		ProductStructureDAO.reset();
		RelationDAO.reset();
		StructureDAO.reset();
		StructureFieldDAO.reset();
		StructureHelper.removeInstance();

		// If the database fails to open, the error is logged and the process exits with status
		// -111.
		if(login != null) {
			//open db according to the current user	
			boolean isDbOpened = CatalogAirDB.getInstance().open(CatalogAirApplication.this, login);
			if(!isDbOpened) {
				Crashlytics.logException(new Exception("Failed to open the app database !"));
				System.exit(-111);
			}
			db = CatalogAirDB.getInstance().getDB();
		}
	}

	/**
	 * Replaces the cache with a read-only view of CategoryHelper's map; getCategoryCache returns
	 * null until this has run.
	 */
	public void initializeCategoriesCache() {
		categories = null;
		categories = Collections.unmodifiableMap(CategoryHelper.getCategories());
	}

	public Map<String, Integer> getCategoryCache() {
		return categories;
	}
	
	public List<com.elvotia.catalogair.data.Category> getCategoryList() {
		List<com.elvotia.catalogair.data.Category> categoryList = new ArrayList<com.elvotia.catalogair.data.Category>();
		if(categories != null) {
			for(String category : categories.keySet()) {
				categoryList.add(new com.elvotia.catalogair.data.Category(category, categories.get(category)));
			}
		}
		return categoryList;
	}

	public static CatalogAirApplication getInstance() {
		return instance;
	}

	public Collection<String> getCategoriesAsString() {
		List<String> categoriesAsString = new ArrayList<String>();
		if(categories != null) {
			for(String category : categories.keySet()) {
				// Each entry is the category name followed by its count in parentheses, for
				// example "Shoes (12)".
				categoriesAsString.add(category + " (" + String.valueOf(categories.get(category)) + ")");
			}
		}
		return categoriesAsString;
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	@Override
	public void onTerminate() {
		if (db != null) {
			db.close();
		}
		super.onTerminate();
	}

	public float getDensity() {
		return density;
	}

	public long getCurrentCommandId() {
		return currentCommandId;
	}
	
	/**
	 * Resets the basket only when an id is held, then reloads or creates the current command, so
	 * -1 is only a passing state.
	 */
	public void resetCartCommandId() {
		if(currentCommandId != -1) {
			CommandDAO.getInstance().resetCurrentBasket();
			currentCommandId = -1;
		}
		
		initializeCartCommandId();
	}
	
	/**
	 * The DAO returns -1 when there is no current command; a new command is then created and its
	 * id kept.
	 */
	public void initializeCartCommandId() {
		currentCommandId = CommandDAO.getInstance().getCurrentCommandId();
		if(currentCommandId == -1) {
			currentCommandId = CommandDAO.getInstance().createNewCommand();
		}
	}

	public boolean getLastNetworkConnectionStatus() {
		return lastNetworkConnectionStatus;
	}

	public void setLastNetworkConnectionStatus(boolean lastNetworkConnectionStatus) {
		this.lastNetworkConnectionStatus = lastNetworkConnectionStatus;
	}
	
	public void setPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}
	
	public boolean isLargeScreen() {
		return isLargeScreen;
	}
	
	public void setLargeScreen(boolean isLargeScreen) {
		this.isLargeScreen = isLargeScreen;
	}
	
	public boolean hasTos() {
		return !tosFiles.isEmpty();
	}
	
	/**
	 * Refills the list with the plain files directly inside the configured folder and skips
	 * subfolders; an empty path or unreadable folder leaves the list empty, which makes hasTos
	 * false.
	 */
	public void initialiseTosFiles() {
		tosFiles.clear();
		String path = SettingsHelper.getTOSFolder();
		if (!TextUtils.isEmpty(path)){
			File folder = new File(path);
			if(folder != null) {
				File[] items = folder.listFiles();
				if (items != null) {
					for (File file : items) {
						if(file.isFile()) {
							tosFiles.add(file);
						}		
					}
				}
			}
		}
	}
	
	/**
	 * Returns the live list, so it reflects later rebuilds, and any change a caller makes to it
	 * affects hasTos.
	 */
	public List<File> getTosFiles() {
		return tosFiles;
	}
}
