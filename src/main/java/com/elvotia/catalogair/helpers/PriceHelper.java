package com.elvotia.catalogair.helpers;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Static conversion and formatting helpers for prices, quantities, discounts and tax rates; every
 * method is static and keeps no per-call state.
 */
public class PriceHelper {

	// ----------------------------------------------------------------------------------------------------------------------------
	// Variables
	// ----------------------------------------------------------------------------------------------------------------------------

	// Constantes
	private static final char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

	// Variables statiques
    private static NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
    static {
        numberFormat.setGroupingUsed(false);
    }

    // ----------------------------------------------------------------------------------------------------------------------------
    // Enumération

    public enum UnitEnum {
    	NONE,
    	CURRENCY,
    	PERCENTAGE
    }

	// ----------------------------------------------------------------------------------------------------------------------------
	// Chaîne de charactères vers int
	// ----------------------------------------------------------------------------------------------------------------------------
	public static int toInt(String value) {

		// Valeur de retour
        int res = 0;

        // Conversion de la chaîne en entier
        try {
			// Any failure, including null, empty, non-numeric or out-of-int-range input, is
			// swallowed and yields 0, so callers cannot tell "0" from bad input.
			res = Integer.parseInt(value);
		} catch (Exception exception)
		{
		}

        // Valeur de retour
        return res;
	}

    // ----------------------------------------------------------------------------------------------------------------------------
    // Chaîne de charactères vers double
    // La méthode prend en compte la locale et le séparateur de décimal du téléphone
    // ----------------------------------------------------------------------------------------------------------------------------
    public static double toDouble(String value) throws NumberFormatException {

        // Valeur de retour
        double res = 0.0;

        // Variables
        boolean isException = false;

        // Première tentative de conversion de la chaîne en double en prenant la locale en compte
        try {
            // Only a parse of the whole string counts, without grouping: "3,5" on a '.' device or
            // "3.5" on a ',' device goes on to the fallbacks. Null input makes it throw rather
            // than return 0.
            ParsePosition position = new ParsePosition(0);
            Number number = numberFormat.parse(value, position);
            if (number == null || position.getIndex() != value.length()) {
                throw new ParseException(value, position.getIndex());
            }
            res = number.doubleValue();
        } catch (ParseException e) {
            // Double.parseDouble only accepts '.' as decimal separator, so this catches
            // dot-formatted strings that the locale parse rejected.
            try {
                // Deuxième tentative de conversion de la chaîne en double sans prendre la locale en compte
                res = Double.parseDouble(value);
            } catch (NumberFormatException e1) {
                isException = true;
            }
        } catch (NumberFormatException e) {
            // Only reached if the locale parse itself throws NumberFormatException; a
            // ParseException goes through the branch above instead.
            isException = true;
        }
        // Last attempt: swap the separator to match the device's. For example "3,5" on a '.'
        // device becomes "3.5" and gives 3.5. If this still fails, the NumberFormatException
        // reaches the caller.
        if (isException)   {
            String fixedValue = null;
            // Any other device separator leaves fixedValue null, and the method returns 0.0
            // without throwing.
            if (decimalSeparator == '.') {
                // Remplace les virgules par des points dans la chaine
                fixedValue = value.replace(',', '.');
            } else if (decimalSeparator == ',') {
                // Remplace les points par des virgules dans la chaine
                fixedValue = value.replace('.', ',');
            }
            // Réessaye de convertir la chaine en utilisant le séparateur de décimal du téléphone
            if (fixedValue != null) {
                res = Double.parseDouble(fixedValue);
            }
        }

        // Valeur de retour
        return res;
    }

	// ----------------------------------------------------------------------------------------------------------------------------
	// Prix total
	// ----------------------------------------------------------------------------------------------------------------------------
	public static double getTotalPrice(double unitPrice, int quantity, double discount) {

		// Valeur de retour
		return unitPrice * quantity * (100.0 - discount) / 100.0;
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// Prix total avec TVA
	// ----------------------------------------------------------------------------------------------------------------------------
	public static double getPriceWithTax(double price, double tax) {

		// Valeur de retour
		return price * (100.0 + tax) / 100.0;
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// Convertit un double en String (2 chiffres après la decimal)
	// ----------------------------------------------------------------------------------------------------------------------------
	public static String displayDoubleTwoDecimals(double value, UnitEnum unit) {

		// Variables
		String valueString;

		// Aucune unité
		{
			// String.format with no locale uses the default locale, so the decimal separator
			// follows the device, e.g. 3.5 gives "3,50" on a French device.
			valueString = String.format("%.2f", value);
		}

        // Test pour savoir s'il faut ajouter une unité
        switch(unit)
        {
        	case NONE:
        		break;
        	case CURRENCY:
        		// A "$" currency goes before the amount ("$12.00"); every other currency goes
        		// after it, separated by a space ("12,00 €").
        		final String currency = CurrencyHelper.getCurrency();
        		if ("$".equals(currency))
        		{
        			valueString = "$" + valueString;
        		}
        		else
        		{
        			valueString = valueString + " " + CurrencyHelper.getCurrency();
        		}
        		break;
        	case PERCENTAGE:
        		// Percentages keep the space before the sign, e.g. 5 gives "5.00 %".
        		valueString = valueString + " %";
        		break;
        }

        // Valeur de retour
        return valueString;
    }
}
