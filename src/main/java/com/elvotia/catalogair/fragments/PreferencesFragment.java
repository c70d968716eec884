/*
 * Shows the settings screen from R.xml.preferences and attaches behaviour to individual
 * preferences once onCreate has loaded them. Toggling command validation broadcasts a settings
 * update. The order and quotation ID pattern entries open a non-cancelable text dialog whose OK
 * button gets a new listener after show(); that listener saves the pattern only when OrderHelper
 * accepts it. The TOS folder entry launches a folder browser for a result, and onActivityResult
 * then stores the chosen path, refreshes the summary and reinitialises the TOS files.
 */
package com.elvotia.catalogair.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.FolderBrowserActivity;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.helpers.OrderHelper;
import com.elvotia.catalogair.helpers.SettingsHelper;

import org.apache.http.util.TextUtils;

public class PreferencesFragment extends PreferenceFragment {
	public static final String TAG = PreferencesFragment.class.getSimpleName();
	/**
	 * Request code that links the folder browser launched in initialize to its result in
	 * onActivityResult; results with any other request code are ignored there.
	 */
	protected static final int TOS_FODER_REQUEST_ID = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// initialize looks preferences up by key, so it must run after addPreferencesFromResource
		// has inflated them, or findPreference would find nothing.
		initialize();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case TOS_FODER_REQUEST_ID:
				if (resultCode == Activity.RESULT_OK) {
					// The browser returns its choice in the "folder" extra; a null or empty path
					// leaves the saved folder, the summary and the TOS files untouched.
					String path = data.getExtras().getString("folder", null);
					if (!TextUtils.isEmpty(path)) {
						SettingsHelper.setTOSFolder(path);
						// The summary is refreshed only after the setter, so it shows the new
						// folder, and the TOS files are then reloaded from that folder.
						updateTosFolderSummary(findPreference("pref_tosFolder"));
						CatalogAirApplication.getInstance().initialiseTosFiles();
					}
				}
				break;
		}
	}

	private void initialize() {
		// Command Validation
		SwitchPreference enableCommandValidationPreference = (SwitchPreference) findPreference("pref_enableCommandValidation");
		enableCommandValidationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Si on change la valeur, on doit afficher les boutons de validation ou non ...
				BroadcastHelper.notifySettingsUpdate (getActivity());
				// Returning true lets the switch persist its new value after the broadcast.
				return true;
			}
		});

		// Format code commande ...
		Preference orderIdPattern = findPreference("pref_orderIdPattern");
		// One listener class serves both patterns; its flag picks the hint, title, stored value
		// and setter, false here for orders and true below for quotations.
		orderIdPattern.setOnPreferenceClickListener(new OrderIdPreferenceOnClickListener(false));
		// Format ID Devis
		Preference quotationIdPattern = findPreference("pref_quotationIdPattern");
		quotationIdPattern.setOnPreferenceClickListener(new OrderIdPreferenceOnClickListener(true));

		Preference tos = findPreference("pref_tosFolder");
		updateTosFolderSummary(tos);
		tos.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), FolderBrowserActivity.class);
				intent.putExtra("default_folder", SettingsHelper.getTOSFolder());
				startActivityForResult(intent, TOS_FODER_REQUEST_ID);
				return true;
			}
		});
	}

	private void updateTosFolderSummary (Preference pref) {
		if (pref != null) {
			pref.setSummary(getActivity().getString(R.string.pref_tosSettingSummary, SettingsHelper.getTOSFolder()) );
		}
	}

	class OrderIdPreferenceOnClickListener implements Preference.OnPreferenceClickListener {
		private final boolean isQuotation;

		public OrderIdPreferenceOnClickListener(boolean isQuotation) {
			this.isQuotation = isQuotation;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Récupération du champ texte ...
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.edittext_dialog, null);
			EditText editText = view.findViewById(R.id.editText);
			editText.setHint(isQuotation ? R.string.pref_quotationIdPatternSettingHint : R.string.pref_orderIdPatternSettingHint);

			// On ajoute la valeur existante ...
			String value = isQuotation ? SettingsHelper.getQuotationIdPattern() : SettingsHelper.getOrderIdPattern();
			if (!TextUtils.isEmpty(value)) {
				editText.setText(value);
			}
			// Construction du builder
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The dialog is not cancelable, so it closes only through Cancel or an OK press that
			// passes validation.
			builder.setCancelable(false)
					.setTitle(isQuotation ? R.string.pref_quotationIdPatternSettingTitle : R.string.pref_orderIdPatternSettingTitle)
					.setView(view)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Remplacé après l'affichage pour valider les infos avant de fermer ...
						}
					})
					.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
			// A positive listener set through the builder would close the dialog on every press;
			// replacing the button's own click listener keeps it open until the pattern is valid.
			// This must come after show(), since the buttons exist only once the dialog is shown.
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OrderIDValidator(alertDialog, isQuotation));

			return true;
		}
	}

	/**
     * Code responsible for custom validation of fields (when an error is displayed).
	 */
	class OrderIDValidator implements View.OnClickListener {
		private final Dialog dialog;
		private final boolean isQuotation;

		public OrderIDValidator(Dialog dialog, boolean isQuotation) {
			this.dialog = dialog;
			this.isQuotation = isQuotation;
		}

		/**
		 * Reads the field through the dialog because the validator holds the dialog, not the
		 * EditText. A rejected pattern shows a toast and leaves the dialog open with the text for
		 * correction; an accepted one is saved to the setting chosen by isQuotation, then the
		 * dialog is dismissed.
		 */
		@Override
		public void onClick(View v) {
			// Lecture valeur ...
			EditText editText = dialog.findViewById(R.id.editText);
			String pattern = editText.getText().toString();
			// validation valeur ...
			if (OrderHelper.isOrderIdPatternValid(pattern)) {
				// On enregistre la valeur ...
				if (isQuotation) {
					SettingsHelper.setQuotationIdPattern(pattern);
				} else {
					SettingsHelper.setOrderIdPattern(pattern);
				}
                // On ferme la boite de dialogue
				dialog.dismiss();
			} else {
				Toast.makeText(getActivity(), getString(R.string.invalidOrderIdPattern), Toast.LENGTH_LONG).show();
			}
		}

	}
}
