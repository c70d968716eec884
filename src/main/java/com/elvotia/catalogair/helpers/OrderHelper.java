/*
 * Order workflow helpers. They open the order screen only when the current basket has content,
 * trigger sending through a broadcast to the wakeful receiver, and build invoice folder and file
 * paths under PDFBuilder's root folder. They also delete an order's folder and its database
 * record, and validate and increment order id patterns that begin or end with digits. The current
 * command id comes from the application singleton, and records are read and deleted through the
 * CommandDAO singleton.
 */
package com.elvotia.catalogair.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.OrderActivity;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.receiver.CatalogairWakeFullReceiver;

import java.io.File;

public class OrderHelper {
	
	/**
	 * Whole-string regexes for "starts with a digit" and "ends with a digit"; the digits
	 * themselves are found by scanning characters in incrementOrderId.
	 */
	private static final String PATTERN_STARTS_WITH_NUMBER = "^(\\d.*)$";

	private static final String PATTERN_ENDS_WITH_NUMBER = "^(.*\\d)$";

	public static void checkout(Activity activity) {
		if (activity != null) {
			// An empty basket shows a toast instead of opening OrderActivity.
			if (!isEmptyBasket()) {
				Intent intent = new Intent(activity, OrderActivity.class);
				activity.startActivity(intent);
			}
			else {
				Toast.makeText(activity, R.string.emptyBasket, Toast.LENGTH_LONG).show();
			}			
		}
	}

	private static boolean isEmptyBasket() {
		// Having no current command, id -1, counts as an empty basket without querying the DAO.
		boolean isEmpty = true;
		long currentCommandId = CatalogAirApplication.getInstance().getCurrentCommandId();
		// -1 means there is no current command
		if (currentCommandId != -1L) {
			CommandDAO dao = CommandDAO.getInstance();
			isEmpty = dao.isEmpty(currentCommandId);
		}
		return isEmpty;
	}

	public static void sendOrderToServer(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, CatalogairWakeFullReceiver.class);
			intent.setAction(CatalogairWakeFullReceiver.SEND_COMMAND);
			// The explicit component and the SEND_COMMAND action route the broadcast only to
			// CatalogairWakeFullReceiver.
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * True when the value begins or ends with a digit, e.g. "INV-12" or "12-A"; "A1B", null and ""
	 * are invalid.
	 */
	public static boolean isOrderIdPatternValid(String newValue) {
		boolean res = false;
		if (!TextUtils.isEmpty(newValue)) {
			if (newValue.matches(PATTERN_ENDS_WITH_NUMBER) || newValue.matches(PATTERN_STARTS_WITH_NUMBER)) {
				res = true;
			}
			else {
				res = false;
			}
		}
		
		return res;
	}

	public static String getOrderInvoiceFolderPath(Command order) {
		String path = null;
		if (order != null) {
			// Folder is "<root>/ORDER_<db id>", plus "_" and the escaped order id when one is set,
			// e.g. id 42 and order id "A/7" give "<root>/ORDER_42_A_7".
			path = PDFBuilder.getRootOrderFolder() + File.separator + "ORDER_" + order.getId();
			if (!TextUtils.isEmpty(order.getOrderId())) {
				path += "_" + FileUtils.escapeFileName(order.getOrderId());
			}
		}
		
		return path;
	}

	public static String getOrderInvoicePath(Context context, Command order) {
		String path = null;
		if (context != null && order != null) {
			path = getOrderInvoiceFolderPath(order) + File.separator + getOrderInvoiceFileName(context, order);
		}
		return path;
	}

	private static String getOrderInvoiceFileName(Context context, Command order) {
		String res = null;
		if (context != null && order != null) {
			// The file name is the localized report type, plus "_" and the order id when set.
			res = context.getString(order.isQuotation() ? R.string.report_quotation_type : R.string.report_order_type);
			if (!TextUtils.isEmpty(order.getOrderId())) {
				res += "_" + order.getOrderId();
			}
			// ".html" is appended only after escaping, because escapeFileName would otherwise turn
			// its dot into '_'.
			res = FileUtils.escapeFileName(res);
			res += ".html";
		}
		
		return res;
	}

	public static void deleteOrder(Command order) {
		if (order != null) {
			String orderPath = OrderHelper.getOrderInvoiceFolderPath(order);
			if (orderPath != null) {
				try {
					// Removes the invoice folder and everything in it; a failure is only logged,
					// so the database record below is still deleted.
					org.apache.commons.io.FileUtils.deleteDirectory(new File(orderPath));			
				}
				catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
			CommandDAO.getInstance().delete(order.getId());
		}
		
	}

	/**
	 * Increments the orderIdPattern. The pattern must starts with a number or ends with a number
	 * @param orderIdPattern
	 * @return the incremented value, or the given one if the pattern is not valid
	 */
	public static String incrementOrderId(String orderIdPattern) {
		String newValue = orderIdPattern;
		if (isOrderIdPatternValid(orderIdPattern)) {
			long number;
			// The ends-with branch is tried first, so an id with digits at both ends, like
			// "12AB34", gets "12AB35".
			if (newValue.matches(PATTERN_ENDS_WITH_NUMBER)) {
				int pos = orderIdPattern.length();
				
				// Walks back over the trailing digits; pos ends at the first digit, e.g. "INV099"
				// gives pos 3, prefix "INV" and number 99, hence "INV100".
				for (int i = orderIdPattern.length() - 1; i >= 0; i--) {
					char c = orderIdPattern.charAt(i);
					if (Character.isDigit(c)) {
						pos--;
					}
					else {
						break;
					}
				}
				
				String stringPrefix = orderIdPattern.substring(0, pos);
				// Leading zeros are lost, e.g. "A009" gives "A10".
				number = Long.parseLong(orderIdPattern.substring(pos));
				number++;
				newValue = stringPrefix + number;
			}
			else { // newValue.matches(PATTERN_STARTS_WITH_NUMBER)
				int pos = 0;
				
				// Counts the leading digits, e.g. "7-X" gives pos 1 and number 7, hence "8-X". A
				// digit run too long for a long makes Long.parseLong throw NumberFormatException
				// here and above.
				for (char c : orderIdPattern.toCharArray()) {
					if (Character.isDigit(c)) {
						pos++;
					}
					else {
						break;
					}
				}
				
				number = Long.parseLong(orderIdPattern.substring(0, pos));
				number++;
				newValue = number + orderIdPattern.substring(pos);
			}
		}
		
		return newValue;
	}

	/**
	 * Wraps a String in colored HTML text. Can be italic
	 * @param highlightValue
	 * @param italic
	 * @return the HTML text
	 */
	public static String getHTMLColoredText(String highlightValue, boolean italic) {
		StringBuilder sb = new StringBuilder();
		if (italic) {
			sb.append("<i>");
		}
		// highlightValue is inserted without HTML escaping; a null value appears as the text
		// "null".
		sb.append("<font color=\"#DE6A34\">").append(highlightValue).append("</font>");
		if (italic) {
			sb.append("</i>");
		}					
						
		return sb.toString();
	}
	
	
}
