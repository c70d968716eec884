/*
 * Hosts a three-step order flow in a ViewPager, with the cart at position 0, confirmation at 1 and
 * preview at 2, all built by the inner adapter. On each page selection it notifies the host
 * activity, hides the keyboard, asks the page being left to save its edits and asks the page being
 * entered to refresh. The host's previous and next buttons move the pager through onPreviousStep
 * and onNextStep, and pressing next on the preview page sends the order. Activity results and
 * invoice or send notifications from the activity are passed to the page fragments, which
 * instantiateItem returns from the fragment manager when they already exist.
 */
package com.elvotia.catalogair.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.OnOrderStepModificationListener;
import com.elvotia.catalogair.PagerFragment;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.helpers.KeyboardHelper;
import com.viewpagerindicator.CirclePageIndicator;

public class OrderFragment extends Fragment {
    private static final String TAG = "OrderCartFragment";

    private ViewPager viewPager = null;
    private FragmentPagerAdapter viewPagerAdapter;
    private CirclePageIndicator viewPagerIndicator;

    /**
     * Set in onAttach and told about each page selection, so the activity can react to a change of
     * step.
     */
    protected OnOrderStepModificationListener callback;
    private int previousPage = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement the listener, otherwise attaching fails with a
            // ClassCastException that names the activity.
            callback = (OnOrderStepModificationListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnOrderStepModificationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.order_cart_fragment, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View root) {
        viewPagerIndicator = root.findViewById(R.id.indicator);

        viewPager = root.findViewById(R.id.viewpager);
        // The activity's fragment manager holds the pages: support-v4 r7 has no child fragment
        // manager.
        viewPagerAdapter = new OrderViewPagerAdapter(getFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        viewPagerIndicator.setViewPager(viewPager);
        // Each selection runs in this order: notify the activity, hide the soft keyboard, then
        // save and refresh pages. onPageChanged relies on previousPage still holding the page
        // being left.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int newPage) {
                callback.onOrderStepModification();

                KeyboardHelper.hideKeyboard(getActivity());
                onPageChanged(newPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Starting at 0 makes onPageChanged treat the cart page as the page to save on the first
        // swipe.
        previousPage = 0;
        viewPager.setCurrentItem(previousPage);
    }

    /**
     * instantiateItem returns the page fragment the fragment manager already holds and creates it
     * through getItem only if it is absent. Example: moving from 0 to 1 saves the cart page,
     * refreshes the confirmation page, then sets previousPage to 1.
     */
    protected void onPageChanged(int newPage) {
        if (previousPage >= 0) {
            // Fragment Should have been created already
            ((PagerFragment)viewPagerAdapter.instantiateItem(viewPager, previousPage)).saveModifications();
            ((PagerFragment)viewPagerAdapter.instantiateItem(viewPager, newPage)).updateDisplay();
        }
        previousPage = newPage;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * On the first page there is nothing to go back to, so the press is only reported to
     * Crashlytics as a non-fatal exception.
     */
    public void onPreviousStep() {
        int currentItemPosition = getCurrentItem();
        if (currentItemPosition > 0) {
            viewPager.setCurrentItem(currentItemPosition - 1);
        } else {
            Crashlytics.logException(new Exception("Previous button pressed while on OrderCart 1st screen"));
        }
    }

    /**
     * Position 2 is the preview page, where next sends the order instead of moving. Example: from
     * 0 the pager moves to 1; from 2 sendCommand runs, and since 2 is not below getCount() - 1,
     * the pager stays put.
     */
    public void onNextStep() {
        int currentItemPosition = getCurrentItem();

        if(currentItemPosition == 2) {
            Fragment fragment = (Fragment)viewPagerAdapter.instantiateItem(viewPager, currentItemPosition);

            if(fragment instanceof OrderPreviewFragment) {
                ((OrderPreviewFragment)fragment).sendCommand();
            }
        }

        if (currentItemPosition < viewPagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(currentItemPosition + 1);
        }
    }

    /**
     * Passes the result on to the fragment of the step currently shown, creating that fragment if
     * it does not exist yet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ((Fragment)viewPagerAdapter
                .instantiateItem(viewPager
                , getCurrentItem()))
                .onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The adapter builds page 2 as an OrderPreviewFragment, so the cast holds.
     */
    public void notifyCommandInvoiceBuilt(String path) {
        OrderPreviewFragment orderPreviewFragment = (OrderPreviewFragment)viewPagerAdapter
                .instantiateItem(viewPager
                        , 2);

        if(orderPreviewFragment != null) {
            orderPreviewFragment.notifyCommandInvoiceBuilt(path);
        }
    }

    public void notifyCommandSent(boolean sentOK) {
        OrderPreviewFragment orderPreviewFragment = (OrderPreviewFragment)viewPagerAdapter
                .instantiateItem(viewPager
                        , 2);

        if(orderPreviewFragment != null) {
            orderPreviewFragment.notifyCommandSent(sentOK);
        }
    }

    /**
     * Unknown positions fall through to the default branch and yield a cart page.
     */
    private class OrderViewPagerAdapter extends FragmentPagerAdapter {
        public OrderViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 1:
                    fragment = OrderConfirmFragment.newInstance();
                    break;
                case 2:
                    fragment = OrderPreviewFragment.newInstance();
                    break;
                default:
                    fragment = OrderCartFragment.newInstance();
                    break;
            }
            return fragment;
        }
    }
}
