package com.elvotia.catalogair.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.fragments.ProductDetailFragment;
import com.elvotia.catalogair.helpers.ImageHelper;

import java.util.List;

/**
 * The image pager adapter.
 */
public class ImagePagerAdapter extends PagerAdapter {

    /**
     * The files list.
     */
    private List<String> pages = null;

    /**
     * The layout inflater.
     */
    private final LayoutInflater inflater;

    /**
     * The manipulated context.
     */
    private final Context context;
    
    /**
     * The parent fragment.
     */
    private final ProductDetailFragment fragment;

    /**
     * Instantiates the images pager adapter.
     * 
     * @param context
     *            the context.
     * @param fragment
     *            the parent fragment.
     * @param files
     *            the files list.
     */
    public ImagePagerAdapter(Context context, ProductDetailFragment fragment, List<String> files) {
        this.pages = files;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.fragment = fragment;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup,
     * int)
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The view is inflated without attaching so it can be added explicitly below only when the
        // path exists.
        final ImageView imageView = (ImageView) inflater.inflate(R.layout.view_pager_item, container, false);

        final String imagePath = pages.get(position);
        // A null path still returns the unattached view, so the pager gets an object that was
        // never added to the container.
        if (imagePath != null) {
            ImageHelper.displayImageFromFile(context, imageView, imagePath, -1);
            container.addView(imageView, container.getChildCount());
            
            // Add on click listener to open gallery.
            imageView.setOnClickListener(new View.OnClickListener() { 
                
                /*
                 * (non-Javadoc)
                 * 
                 * @see android.view.View.OnClickListener#onClick(android.view.View)
                 */
                @Override
                public void onClick(View v) {
                    // The whole page list and the tapped index are passed so the gallery can open
                    // on the same image.
                    fragment.showGallery(pages, position);
                }
            });
        }

        return imageView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup,
     * int, java.lang.Object)
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        return pages.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View,
     * java.lang.Object)
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the ImageView itself, so identity of view and object decides
        // ownership.
        return (view.equals(object));
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#saveState()
     */
    @Override
    public Parcelable saveState() {
        // No state is saved; pages are rebuilt from the list after a restore.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#restoreState(android.os.Parcelable,
     * java.lang.ClassLoader)
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }
}
