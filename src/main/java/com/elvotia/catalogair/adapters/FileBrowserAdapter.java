package com.elvotia.catalogair.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.catalogair.AbstractBrowserActivity;
import com.elvotia.catalogair.R;

import java.util.List;

/**
 * The file browser adapter.
 */
public class FileBrowserAdapter extends ArrayAdapter<AbstractBrowserActivity.FileData> {
    
    /**
     * The data inflated from view.
     */
    public static class FileBrowserData {
        
        /**
         * The file or directory type.
         */
        public ImageView type;
        
        /**
         * The matched file name. 
         */
        public TextView fileName;
        
        /**
         * The result file data.
         */
        public AbstractBrowserActivity.FileData result;
    }
    
    /**
     * The layout inflater.
     */
    private final LayoutInflater inflater;
    
    /**
     * The adapter view resource id.
     */
    private final int layoutResourceId;
    
    /**
     * 
     * The file browser adapter, responsible to manage the link between a
     * current folder files list and the view of the list.
     * 
     * @param context
     *            the context
     * @param textViewResourceId
     *            the view resource id
     * @param data
     *            the files list
     */
    public FileBrowserAdapter(Context context, int textViewResourceId, List<AbstractBrowserActivity.FileData> data) {
        super(context, textViewResourceId, data);
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResourceId = textViewResourceId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileBrowserData resultData = null;
        final AbstractBrowserActivity.FileData result = getItem(position);
        // Only a fresh inflation gets a holder; a recycled view is assumed to carry the
        // FileBrowserData tag set here.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResourceId, parent, false);
            if (convertView != null) {
                // inflate data from layout result
                resultData = new FileBrowserData();
                resultData.type = convertView.findViewById(R.id.type);
                resultData.fileName = convertView.findViewById(R.id.fileName);
                convertView.setTag(resultData);
            }
        } else {
            resultData = (FileBrowserData) convertView.getTag();
        }
        String fileName = result.getName();
        // Files hide the type icon entirely, directories show it, and the ".." entry keeps its
        // space but stays invisible so names stay aligned.
        int typeVisibility = View.GONE;
        if (result.isDirectory()) {
            if ("..".equals(fileName)) {
                typeVisibility = View.INVISIBLE;
            } else {
                typeVisibility = View.VISIBLE;
            }
        }
        // If inflation returned null the row is returned unbound and may be null.
        if (resultData != null) {
            // Display result values
        	resultData.type.setVisibility(typeVisibility);
            resultData.fileName.setText(fileName);
            resultData.result = result;
        }
        return convertView;
    }
}
