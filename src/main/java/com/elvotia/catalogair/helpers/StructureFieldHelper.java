package com.elvotia.catalogair.helpers;

import android.text.TextUtils;

import com.elvotia.catalogair.models.StructureField;

import java.util.Iterator;
import java.util.List;

/**
 * Lookup helper over lists of StructureField.
 */
public class StructureFieldHelper {

	public static StructureField getStructureFieldBySystemName(String systemName, List<StructureField> structureFields) {

		// Variable locale
		StructureField structureField = null;

		// Vérifie si la liste n'est pas null et le nom système pas vide
		if (structureFields != null && !TextUtils.isEmpty(systemName)) {

			// Boucle sur chaque structure jusqu'à ce que la bonne structure soit trouvée
			for (StructureField tmpStructureField : structureFields) {
				// Returns the first match only; a null list or empty name returns null. A null
				// system name on any element throws here.
				if (tmpStructureField.getSystemName().equals(systemName)) {
					structureField = tmpStructureField;
					break;
				}
			}
		}

		// Valeur de retour
		return structureField;
	}
}
