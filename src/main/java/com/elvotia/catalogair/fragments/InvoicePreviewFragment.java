package com.elvotia.catalogair.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.helpers.FileUtils;
import com.elvotia.catalogair.helpers.OrderHelper;

/**
 * Shows the invoice document of a past order or quotation.
 */
public class InvoicePreviewFragment extends Fragment {
    private static final String COMMAND_ID = "commandId";

    public static InvoicePreviewFragment newInstance(long commandId) {
        InvoicePreviewFragment fragment = new InvoicePreviewFragment();
        Bundle args = new Bundle();
        args.putLong(COMMAND_ID, commandId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_cart_preview_fragment, container, false);
        WebView webView = view.findViewById(R.id.webview);
        // Same display as the order preview: the whole page fits the view width.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        String path = OrderHelper.getOrderInvoicePath(getActivity(),
                CommandDAO.getInstance().getById(getArguments().getLong(COMMAND_ID)));
        webView.loadUrl(TextUtils.isEmpty(path) ? "about:blank" : FileUtils.FILE_HEADER + path);
        return view;
    }
}
