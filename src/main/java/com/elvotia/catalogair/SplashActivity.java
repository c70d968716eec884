/*
 * Shows the entry screen and decides between logging in and starting a catalog import. When it is
 * launched with an import-mode extra, it reads stored credentials and sends a catalog sync
 * broadcast while a progress fragment is shown. Otherwise it shows the login fragment, and login
 * runs AuthTask, which checks local credentials first and asks the server only for unknown logins.
 * The task's flags, read on the UI thread, choose between reshowing the login fragment with an
 * error, starting a full sync, or opening HomeActivity. Both fragments are created lazily and
 * cached in fields, and showing one clears the other's field.
 */
package com.elvotia.catalogair;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.fragments.LoggingProgressFragment;
import com.elvotia.catalogair.fragments.SplashFragment;
import com.elvotia.catalogair.helpers.AuthDBHelper;
import com.elvotia.catalogair.helpers.ElvotiaServerHelper;
import com.elvotia.catalogair.helpers.KeyboardHelper;
import com.elvotia.catalogair.helpers.NetworkHelper;
import com.elvotia.catalogair.models.Auth;
import com.elvotia.catalogair.receiver.CatalogairWakeFullReceiver;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.apache.http.auth.UsernamePasswordCredentials;

public class SplashActivity extends Activity implements OnCatalogSelected {

    /**
     * Intent extra key read in onCreate; its int value picks one of the three import modes below,
     * and a missing extra (read as -1) means the login screen is shown.
     */
    public static final String ACTION_IMPORT = "action_import";
    /**
     * onCreate maps these modes to startCatalogSyncing flags: FULL_IMPORT is images without
     * increment, WITH_IMG_IMPORT is images with increment, and WITHOUT_IMG_IMPORT is no images
     * with increment.
     */
    public static final int FULL_IMPORT = 1;
    public static final int WITH_IMG_IMPORT = 2;
    public static final int WITHOUT_IMG_IMPORT = 3;

    private static final String TAG = "SplashActivity";
    private SplashFragment splashFragment;
    private LoggingProgressFragment loggingFragment;
    /**
     * Fragment last placed in R.id.fragment; replaceListFragment sets it, onCreate restores it
     * after recreation, and onBackPressed checks its type.
     */
    private Fragment currentFragment;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        // On recreation the fragment manager has already restored the shown fragment, so only the
        // cached field matching its type is reattached and no new transaction is made.
        if (savedInstanceState != null) {
            currentFragment = getFragmentManager().findFragmentById(R.id.fragment);
            if (currentFragment instanceof SplashFragment) {
                splashFragment = (SplashFragment) currentFragment;
            } else if (currentFragment instanceof LoggingProgressFragment) {
                loggingFragment = (LoggingProgressFragment) currentFragment;
            }
            if (currentFragment != null) {
            }
        } else {

            boolean fragmentDisplayed = false;
            // Example: an extra value of 2 selects WITH_IMG_IMPORT and calls
            // startCatalogSyncing(login, pass, true, true).
            int action = getIntent().getIntExtra(ACTION_IMPORT, -1);
            if(action != -1) {

                // The sync reuses the login and password returned by AuthDBHelper.getLastAuth, so
                // no login screen is shown on this path.
                Auth auth = AuthDBHelper.getLastAuth(SplashActivity.this);

                switch (action) {
                    case FULL_IMPORT:
                        fragmentDisplayed = true;
                        startCatalogSyncing(auth.getLogin(), auth.getPass(), true, false);
                        break;

                    case WITH_IMG_IMPORT:
                        fragmentDisplayed = true;
                        startCatalogSyncing(auth.getLogin(), auth.getPass(), true, true);
                        break;

                    case WITHOUT_IMG_IMPORT:
                        fragmentDisplayed = true;
                        startCatalogSyncing(auth.getLogin(), auth.getPass(), false, true);
                        break;


                }
            }

            // An unknown action value matches no case, leaving fragmentDisplayed false, so the
            // login fragment is shown.
            if(fragmentDisplayed==false) {
                displaySplashFragment(null);
            }
        }
    }


    private enum TransactionTypeEnum {
        NONE, LEFT_TO_RIGHT, RIGHT_TO_LEFT
    }

    /**
     * commitAllowingStateLoss lets this run after onSaveInstanceState, for example when AuthTask
     * finishes while the activity is in the background; such a change may be lost if the activity
     * is restored.
     */
    public void replaceListFragment(Fragment fragment, TransactionTypeEnum transaction) {
        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.fragment, fragment);
        fragmentTransaction.commitAllowingStateLoss();

        currentFragment = fragment;
    }


    /**
     * The progress fragment is switched to the CATALOG_SYNCING step, then the work is handed to
     * CatalogairWakeFullReceiver by broadcast. The image and increment flags and the credentials
     * travel only as intent extras.
     */
    private void startCatalogSyncing(String login, String pass, boolean withImage, boolean useIncrement) {
        displayLoggingProgressFragment(LoggingProgressFragment.LoggingStepsEnum.CATALOG_SYNCING);
        Intent intent = new Intent(SplashActivity.this, CatalogairWakeFullReceiver.class);
        intent.setAction("catalog_synchro");
        intent.putExtra("withImages", withImage);
        intent.putExtra("use_increment_sync", useIncrement);
        intent.putExtra("login", login);
        intent.putExtra("password", pass);
        sendBroadcast(intent);
    }



    @Override
    public void login(String login, String password) {
        // Authentication runs off the UI thread, and its outcome is applied in
        // AuthTask.onPostExecute.
        KeyboardHelper.hideKeyboard(this);
        new AuthTask(this, login, password).execute();
    }

    /**
     * The cart command id is initialized before HomeActivity starts, and finish() removes this
     * screen, so Back from the home screen does not return here.
     */
    public void openCatalog() {
        CatalogAirApplication.getInstance().initializeCartCommandId();

        final Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    /**
     * splashFragment is cleared so the next displaySplashFragment call builds a new SplashFragment
     * through newInstance with its error message.
     */
    public void displayLoggingProgressFragment(LoggingProgressFragment.LoggingStepsEnum step) {
        replaceListFragment(getLoggingProgressFragment(), TransactionTypeEnum.RIGHT_TO_LEFT);
        getLoggingProgressFragment().updateCurrentStep(step);
        splashFragment = null;
    }

    /**
     * If a SplashFragment is still cached, for example after a failed local login from the login
     * screen, it is reused and the error is pushed through updateErrorMessage. Otherwise the
     * message goes to newInstance.
     */
    public void displaySplashFragment(String errorMessage) {
        boolean loadingDisplayed = splashFragment != null;
        replaceListFragment(getSplashFragment(errorMessage), TransactionTypeEnum.LEFT_TO_RIGHT);
        if (loadingDisplayed) {
            splashFragment.updateErrorMessage(errorMessage, true);
        }
        loggingFragment = null;
    }

    public enum AuthStatusEnum {
        OPEN_CATALOG, FULL_SYNC, PASSWORD_ERROR, INITIALIZE_CATAGLOG;
    }

    @Override
    protected void onDestroy() {
        // Removes Crouton notifications tied to this activity before it is destroyed.
        Crouton.clearCroutonsForActivity(this);
        super.onDestroy();
    }

    /**
     * Returns the current {@link SplashFragment}, creating it if needed.
     */
    public SplashFragment getSplashFragment(String errorMessage) {
        // errorMessage is used only when a new instance is created; an existing instance is
        // returned unchanged.
        if (splashFragment == null) {
            splashFragment = SplashFragment.newInstance(errorMessage);
        }
        return splashFragment;
    }

    /**
     * Returns the current {@link LoggingProgressFragment}, creating it if needed.
     */
    public LoggingProgressFragment getLoggingProgressFragment() {
        if (loggingFragment == null) {
            loggingFragment = new LoggingProgressFragment();
        }
        return loggingFragment;
    }


    @Override
    public void onBackPressed() {
        // While login or sync progress is shown, Back only shows a toast and the activity stays
        // open.
        if (currentFragment instanceof LoggingProgressFragment) {
            Toast.makeText(this, R.string.synchronizationInProgressPleaseWait, Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * doInBackground only sets the flags below, and setOnAuth reads them on the UI thread after
     * the task ends. A progress value of true switches the UI to the logging step.
     */
    private class AuthTask extends AsyncTask<Void, Boolean, Void> {
        private final String login;
        private final String password;
        private final Context context;
        private boolean isAuth = false;
        /**
         * True when the login exists in the local auth table; setOnAuth then ignores isAuth.
         */
        boolean isLocalUser = false;

        /**
         * Exactly one of these three outcome flags ends up driving setOnAuth; errorMessage goes
         * with reAuthentificationNeeded.
         */
        boolean reAuthentificationNeeded = false;
        boolean openCatalog = false;
        boolean needFullSync = false;
        String errorMessage = null;

        public AuthTask(Context context, String login, String password) {
            this.context = context;
            this.login = login;
            this.password = password;
        }

        @Override
        protected void onProgressUpdate(Boolean... value) {
            // Only the remote branch of doInBackground publishes progress, so local logins never
            // show the logging step.
            if (value[0]) {
                displayLoggingProgressFragment(LoggingProgressFragment.LoggingStepsEnum.LOGGING);
            }
        }

        /**
         * Example: an unknown login on a connected device that the server accepts gets isAuth
         * true, its credentials stored, needFullSync set, then a sync with images and no
         * increment. A local user with a wrong password gets the invalidUserPassword error on the
         * splash fragment.
         */
        private void setOnAuth() {
            if (isLocalUser == false) {
                if (isAuth) {
                    // Remote authentification.
                    Auth auth = new Auth(-1, login, password);
                    // Remotely accepted credentials are saved locally, and the per-login database
                    // is initialized before the first full sync.
                    AuthDBHelper.insert(context, auth);
                    CatalogAirApplication.getInstance().initializeDb(login);
                    needFullSync = true;
                } else {
                    // The failure message depends only on connectivity checked now: connected
                    // gives invalid credentials, offline gives no connection.
                    if (NetworkHelper.isConnected(context)) {
                        reAuthentificationNeeded = true;
                        errorMessage = context.getString(R.string.invalidUserPassword);
                    } else {
                        errorMessage = context.getString(R.string.noInternetConnection);
                        reAuthentificationNeeded = true;
                    }
                }
            }

            if (reAuthentificationNeeded) {
                displaySplashFragment(errorMessage);
            } else {
                if (needFullSync) {
                    // Connectivity is checked again because a local user with an empty catalog
                    // reaches here without any network check in doInBackground.
                    if (NetworkHelper.isConnected(context)) {
                        startCatalogSyncing(login, password, true, false);
                    } else {
                        displaySplashFragment(context.getString(R.string.noInternetConnection));
                    }

                } else {
                    if (openCatalog) {
                        openCatalog();
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Known logins are checked against stored credentials offline, and the server is asked
            // only when the login is not found locally.
            Auth auth = AuthDBHelper.findByLogin(context, login);
            if (auth != null) {
                isLocalUser = true;
                // The per-login database is opened before ProductDAO is queried, and an empty
                // catalog leads to a full sync instead of opening it.
                if (AuthDBHelper.login(context, login, password)) {
                    CatalogAirApplication.getInstance().initializeDb(login);
                    if (ProductDAO.getInstance().hasContent()) {
                        openCatalog = true;
                    } else {
                        needFullSync = true;
                    }
                } else {
                    errorMessage = context.getString(R.string.invalidUserPassword);
                    reAuthentificationNeeded = true;
                }
            } else if (NetworkHelper.isConnected(context)) {
                // Switches the UI to the logging step before the server request runs.
                publishProgress(true);
                ElvotiaServerHelper elvotiaServerHelper = ElvotiaServerHelper.getInstance();
                elvotiaServerHelper.setUsernamePasswordCredentials(new UsernamePasswordCredentials(login, password));
                isAuth = elvotiaServerHelper.isAuthenticated();
            } else {
                // Unknown login while offline: setOnAuth reports noInternetConnection.
                isAuth = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // setOnAuth runs on the UI thread, where fragment transactions and activity starts are
            // allowed.
            setOnAuth();
        }
    }
}
