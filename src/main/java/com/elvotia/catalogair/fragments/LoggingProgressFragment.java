/*
 * Shows login and catalog-sync progress for a SplashActivity host by listening for four broadcast
 * actions, with one receiver registered on the host from onAttach to onDetach. Start and progress
 * broadcasts move a step through LOGGING, CATALOG_SYNCING and PRODUCT_SYNCING, which picks the
 * step text and whether the counters show. Open-catalog and error broadcasts are passed on to the
 * host. Broadcasts can arrive before or after the views are made: the step is applied in
 * initViews, and counters keep counting without views.
 */
package com.elvotia.catalogair.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.SplashActivity;
import com.elvotia.catalogair.helpers.BroadcastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LoggingProgressFragment extends Fragment {

    private static final String TAG = LoggingProgressFragment.class.getSimpleName();
    /**
     * Host captured in onAttach; the receiver calls it for the open-catalog and error actions.
     */
    private SplashActivity activity = null;

    private TextView loginStep = null;
    private TextView productProgress = null;
    private TextView thumbnailProgress = null;
    private ViewGroup syncingProgressLayout = null;

    /**
     * Running totals, since each progress broadcast carries increments. Two broadcasts with
     * productNb 10 and 15 and productTotal 200 show "25 / 200".
     */
    private AtomicInteger nbProduct = new AtomicInteger(0);
    private AtomicInteger pictureNb = new AtomicInteger(0);
    /**
     * Replaced by each progress broadcast rather than summed.
     */
    private int productTotal = 0;

    /**
     * Set once the views are found; until then updateCurrentStep only records the step.
     */
    private boolean initialized = false;
    private LoggingStepsEnum currentStep = LoggingStepsEnum.LOGGING;
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if (BroadcastHelper.CATALOG_SYNCHRO_START.equals(action)) {
                    updateCurrentStep(LoggingStepsEnum.CATALOG_SYNCING);
                }
                else if (BroadcastHelper.CATALOG_SYNCHRO_PROGRESS.equals(action)) {
                    nbProduct.addAndGet(intent.getIntExtra("productNb", 0));
                    pictureNb.addAndGet(intent.getIntExtra("pictureNb", 0));
                    productTotal = intent.getIntExtra("productTotal", 0);
                    // The counts still build up while the views are absent, and the texts catch up
                    // on the next progress broadcast.
                    if (productProgress != null && thumbnailProgress != null) {
                        productProgress.setText(String.valueOf(nbProduct.get()) + " / " + productTotal);
                        thumbnailProgress.setText(String.valueOf(pictureNb.get()));
                    }
                    // Every progress broadcast forces PRODUCT_SYNCING so the counters layout is
                    // visible.
                    updateCurrentStep(LoggingStepsEnum.PRODUCT_SYNCING);
                }
                else if (BroadcastHelper.OPEN_CATALOG.equals(action)) {
                    activity.openCatalog();
                }
                else if (BroadcastHelper.CATALOG_SYNCHRO_ERROR.equals(action)) {
                    // getStringExtra gives null when the broadcast has no errorMessage extra.
                    activity.displaySplashFragment(intent.getStringExtra("errorMessage"));
                }
            }
        }
    };
    private List<IntentFilter> intentFilters = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be a SplashActivity; otherwise a ClassCastException with a clearer
            // message is thrown.
            this.activity = ((SplashActivity) activity);
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SplashActivity");
        }
        // getActivity() already returns the host here, so registerReceivers can register on it.
        registerReceivers(intentReceiver, getIntentFilter());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters while the host is still reachable through getActivity().
        unregisterReceivers(intentReceiver);
    }

    /**
     * Gets the intent filters, creating them on first use.
     *
     * @return the intent filters
     */
    protected List<IntentFilter> getIntentFilter() {
        // Built once and reused, one filter per action, so the receiver is registered with four
        // filters.
        if (intentFilters == null) {
            intentFilters = new ArrayList<IntentFilter>();
            intentFilters.add(new IntentFilter(BroadcastHelper.CATALOG_SYNCHRO_START));
            intentFilters.add(new IntentFilter(BroadcastHelper.CATALOG_SYNCHRO_PROGRESS));
            intentFilters.add(new IntentFilter(BroadcastHelper.OPEN_CATALOG));
            intentFilters.add(new IntentFilter(BroadcastHelper.CATALOG_SYNCHRO_ERROR));
        }
        return intentFilters;
    }

    /**
     * Gets the intent receiver.
     *
     * @return the intent receiver
     */
    protected BroadcastReceiver getIntentReceiver() {
        return intentReceiver;
    }

    /**
     * Registers the receiver for each filter in the specified list.
     *
     * @param intentReceiver the intent receiver.
     * @param intentFilters the intent filters.
     */
    private void registerReceivers(final BroadcastReceiver intentReceiver, final List<IntentFilter> intentFilters) {
        // Skips registration for a null receiver or a null or empty filter list.
        if (intentReceiver != null && intentFilters != null && !intentFilters.isEmpty()) {
            for(IntentFilter intentFilter : intentFilters) {
                getActivity().registerReceiver(intentReceiver, intentFilter);
            }

        }
    }

    /**
     * Unregisters the specified receiver.
     *
     * @param intentReceiver the intent receiver.
     */
    private void unregisterReceivers(final BroadcastReceiver intentReceiver) {
        if (intentReceiver != null) {
            // unregisterReceiver removes every filter registered for this receiver, so one call
            // undoes all four registrations.
            getActivity().unregisterReceiver(intentReceiver);
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retaining the instance keeps the counters and currentStep when the host is recreated.
        setRetainInstance(true);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.login_progress_fragment, container, false);

        initViews(rootView);
        return rootView;
    }

    private void initViews(final View rootView) {
        loginStep = rootView.findViewById(R.id.loginStep);
        // productProgress shows "done / total" products; thumbnailProgress shows the picture
        // count.
        productProgress = rootView.findViewById(R.id.count_submissions);
        thumbnailProgress = rootView.findViewById(R.id.count_photos);

        syncingProgressLayout = rootView.findViewById(R.id.syncingProgressLayout);

        initialized = true;
        // Applies a step that may have arrived through a broadcast before the views existed.
        updateCurrentStep(currentStep);
    }

    /**
     * Before the views exist the step is kept and shown when they are made.
     */
    public void updateCurrentStep(LoggingStepsEnum newStep) {
        currentStep = newStep;
        if (initialized) {
            switch(newStep) {
                case LOGGING:
                    // INVISIBLE rather than GONE, so the counters keep their space and the layout
                    // does not shift when they appear.
                    syncingProgressLayout.setVisibility(View.INVISIBLE);
                    loginStep.setText(R.string.loggingInProgress);
                    break;
                case CATALOG_SYNCING:
                    syncingProgressLayout.setVisibility(View.INVISIBLE);
                    loginStep.setText(R.string.catalogSyncingInProgress);
                    break;
                case PRODUCT_SYNCING:
                    syncingProgressLayout.setVisibility(View.VISIBLE);
                    loginStep.setText(R.string.productSyncingInProgress);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enum used for current loggin step display
     */
    public static enum LoggingStepsEnum {
        /**
         * Declared in the order the steps occur during login.
         */
        LOGGING,
        CATALOG_SYNCING,
        PRODUCT_SYNCING
        ;
    }


    /**
     * Interface pour l'activité pour interragir avec le fragment.
     */
    public interface OnCategorySelectedListener {
        /**
         * Listener sur la sélection d'une catégorie
         */
        void onCategorySelected(final String category);
    }
}
