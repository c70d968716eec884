/*
 * Loads a local image file into an ImageView through Picasso, choosing one of four request shapes
 * depending on whether a placeholder resource and a file path are both given.
 */
package com.elvotia.catalogair.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageHelper {

	public static void displayImageFromFile(Context context, ImageView imageView, String filePath, int placeHolderId) {
		if (context != null && imageView != null) {
			// View.NO_ID stands for "no placeholder". With a placeholder and a path, the file is
			// fitted and centred inside the view while the placeholder shows; with a placeholder
			// alone, that resource is displayed.
			boolean hasPlaceHolder = (placeHolderId != View.NO_ID);
			boolean hasExistingFile = !TextUtils.isEmpty(filePath);
			if (hasPlaceHolder) {
				if (hasExistingFile) {
					Picasso.with(context).load(new File(filePath)).placeholder(placeHolderId).fit().centerInside().into(imageView);
				}
				else {
					Picasso.with(context).load(placeHolderId).into(imageView);
				}
			}
			else {
				if (hasExistingFile) {
					Picasso.with(context).load(new File(filePath)).into(imageView);
				}
				else {
					Picasso.with(context).load(View.NO_ID).into(imageView);
				}
			}
		}
	}
}
