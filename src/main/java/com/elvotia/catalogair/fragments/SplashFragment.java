/*
 * Shows the login screen, with a grid of demo catalogs, a login form and an inline error message.
 * The host must be a SplashActivity, which receives both login attempts and the demo catalog
 * adapter. While attached, the fragment listens for two broadcasts: a catalog sync error opens an
 * alert, and an authentication failure updates the inline message. The receiver is registered in
 * onAttach and removed in onDetach, and the error passed to newInstance is shown once the activity
 * is created.
 */
package com.elvotia.catalogair.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.SplashActivity;
import com.elvotia.catalogair.adapters.DemoCatalogsAdapter;
import com.elvotia.catalogair.helpers.AuthDBHelper;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.helpers.KeyboardHelper;
import com.elvotia.catalogair.utils.StringUtils;
import com.elvotia.catalogair.view.CustomAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class SplashFragment extends Fragment {

	private static final String TAG = "SplashFragment";
	
	/**
	 * Set in onAttach; the login button calls its login method.
	 */
	private SplashActivity activity;
    /** Grid of demo catalogs. */
    private GridView demoGridView;
    private DemoCatalogsAdapter demoAdapter = null;

    // Widgets
    private CustomAutoCompleteTextView login;
    private EditText password;
    private Button loginButton;
    private TextView errorMessageTextView;


    /**
     * Broadcasts can arrive before the views exist; updateErrorMessage checks for a missing text
     * view.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null) {
                final String action = intent.getAction();
                if(BroadcastHelper.CATALOG_SYNCHRO_ERROR.equals(action)) {
                    displayAlert(intent.getStringExtra("errorMessage"));
                } else if(BroadcastHelper.AUTHENTICATION_FAILURE.equals(action)) {
                    updateErrorMessage(intent.getStringExtra("errorMessage"), true);
                }
            }
        }
    };

    /**
     * Built lazily and then kept, so repeated attaches reuse the same two filters.
     */
    private List<IntentFilter> intentFilters = null;

    public SplashFragment() {
    }

    /**
     * The message is stored in the arguments, so it survives re-creation, and onActivityCreated
     * shows it; a null or empty message keeps the text view hidden.
     */
    public static SplashFragment newInstance(final String errorMessage) {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        args.putString("errorMessage", errorMessage);
        fragment.setArguments(args);
        return fragment;
    }

    protected List<IntentFilter> getIntentFilter() {
        if(intentFilters == null) {
            intentFilters = new ArrayList<IntentFilter>();
            intentFilters.add(new IntentFilter(BroadcastHelper.CATALOG_SYNCHRO_ERROR));
            intentFilters.add(new IntentFilter(BroadcastHelper.AUTHENTICATION_FAILURE));
        }
        return intentFilters;
    }

    protected BroadcastReceiver getIntentReceiver() {
        return intentReceiver;
    }

    private void registerReceivers(BroadcastReceiver intentReceiver, final List<IntentFilter> intentFilters) {
        if(intentReceiver != null && intentFilters != null && !intentFilters.isEmpty()) {
            for(IntentFilter intentFilter : intentFilters) {
                // The same receiver is registered once per filter; a single unregisterReceiver
                // call removes every one of these registrations.
                getActivity().registerReceiver(intentReceiver, intentFilter);
            }
        }
    }

    private void unregisterReceivers(BroadcastReceiver intentReceiver) {
        if(intentReceiver != null) {
            getActivity().unregisterReceiver(intentReceiver);
        }
    }

    public interface OnCategorySelectedListener {
        public void onCategorySelected(String category);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Any other host fails here with a clear message, before receivers are registered.
            this.activity = (SplashActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SplashActivity");
        }
        registerReceivers(intentReceiver, getIntentFilter());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterReceivers(intentReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // display error message if exists
        final Bundle args = getArguments();
        if(args != null) {
            updateErrorMessage(args.getString("errorMessage", null), true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.splash_fragment, container, false);

        initViews(view);

        return view;
    }

    private void initViews(final View view) {
        errorMessageTextView = view.findViewById(R.id.errorMessage);
        demoGridView = view.findViewById(R.id.demoGridView);
        // The host activity is also given to the adapter.
        demoAdapter = new DemoCatalogsAdapter(getActivity(), AuthDBHelper.getDemoCatalogs(getActivity()), activity);
        demoGridView.setAdapter(demoAdapter);

        // UI Add some action listenters to buttons ;
        loginButton = view.findViewById(R.id.loginButton);
        // Clears the message without hiding its view, then passes the typed credentials to the
        // activity.
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateErrorMessage(null, false);
                activity.login(login.getText().toString(), password.getText().toString());
            }
        });


        password = view.findViewById(R.id.edit_pass);
        // The keyboard Done action runs the same path as tapping the button; other actions are
        // left to the default handling.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                    res = true;
                }

                return res;
            }
        });

        login = view.findViewById(R.id.edit_login);
        final List<String> logins = AuthDBHelper.getLogins(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, logins.toArray(new String[logins.size()]));


        login.setAdapter(adapter);
        // With saved logins, the first one returned is filled in and focus moves to the password;
        // with none, the keyboard is hidden.
        if (logins.isEmpty()) {
            KeyboardHelper.hideKeyboard(getActivity());
        } else {
            login.setText(logins.get(0));
            password.requestFocus();
        }
    }

    /**
     * With a non-empty message, the text is set and the view is shown. With an empty or null one,
     * the text is cleared, and the view is hidden only when hideIfEmpty is true. For example,
     * (null, false) from the login button leaves the view visible, while (null, true) hides it.
     */
    public void updateErrorMessage(final String errorMessage, final boolean hideIfEmpty) {
        if(errorMessageTextView != null) {
            errorMessageTextView.setText(StringUtils.safe(errorMessage));
            if(TextUtils.isEmpty(errorMessage)) {
                if(hideIfEmpty) {
                    errorMessageTextView.setVisibility(View.GONE);
                }
            } else {
                errorMessageTextView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Needs an attached activity for the builder; the Ok button only cancels the dialog.
     */
    private void displayAlert(final String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("ImportTask finished with an error. Error: " + StringUtils.safe(errorMessage))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
