package com.elvotia.catalogair.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class EmailHelper {

	/**
	 * Opens the system's e-mail chooser on the order's document: sent to the customer, CC from the
	 * settings, the invoice HTML as body and the files of the order folder (plus the accepted terms
	 * of sale) attached.
	 * @throws IOException when the invoice file cannot be read
	 */
	public static void sendHTMLMail(Activity activity, Command command) throws IOException {
		// A null activity or command does nothing and throws nothing.
		if (activity != null && command != null) {
			String html = FileUtils.getFileContentAsText(OrderHelper.getOrderInvoicePath(activity, command));
			String subject = activity.getString(command.isQuotation() ? R.string.report_quotation_type : R.string.report_order_type)
					+ " " + StringUtils.safe(command.getOrderId());

			// SEND_MULTIPLE because EXTRA_STREAM below carries a list of attachments, not a single
			// one.
			Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("text/html");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { StringUtils.safe(command.getEmail()) });
			String cc = SettingsHelper.getEmailCC();
			// The CC extra is added only when the setting holds text; null or empty means no CC.
			if (!TextUtils.isEmpty(cc)) {
				emailIntent.putExtra(Intent.EXTRA_CC, new String[] { cc });
			}
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Styled text for apps that ignore EXTRA_HTML_TEXT; the raw HTML goes in the next
			// extra.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
			emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);

			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (String path : PDFBuilder.getOrderAttachedFiles(OrderHelper.getOrderInvoiceFolderPath(command))) {
				uris.add(Uri.fromFile(new File(path)));
			}
			// The terms of sale come after the order folder's files, and only when a path is set.
			if (!TextUtils.isEmpty(command.getTosFilePath())) {
				uris.add(Uri.fromFile(new File(command.getTosFilePath())));
			}
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.emailChooserTitle)));
		}
	}
}
