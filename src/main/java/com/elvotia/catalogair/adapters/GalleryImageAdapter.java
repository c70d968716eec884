package com.elvotia.catalogair.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.helpers.ImageHelper;

import java.util.List;

/**
 * The full-screen gallery's pager adapter: one photo per page.
 */
public class GalleryImageAdapter extends PagerAdapter {

    private final List<String> pages;

    private final LayoutInflater inflater;

    private final Context context;

    public GalleryImageAdapter(Context context, List<String> photoPaths) {
        this.pages = photoPaths;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView imageView = (ImageView) inflater.inflate(R.layout.view_pager_item, container, false);
        ImageHelper.displayImageFromFile(context, imageView, pages.get(position), -1);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
