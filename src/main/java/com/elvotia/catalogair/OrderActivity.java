package com.elvotia.catalogair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.fragments.OrderFragment;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.models.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * Order taking in three steps (cart, confirm, preview), hosted by the OrderFragment, with previous
 * and next buttons; next on the last step sends the order.
 */
public class OrderActivity extends BaseActivity implements OnOrderStepModificationListener {
    private static final int LAST_STEP = 2;

    private OrderFragment orderFragment = null;
    private Button previousButton = null;
    private Button nextButton = null;

    /**
     * The current basket, one instance shared by the three steps.
     */
    private Command command = null;

    /**
     * Hears the background service: invoice built (path, null when the build failed) and command
     * sent.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastHelper.COMMAND_INVOICE_BUILT.equals(intent.getAction())) {
                String path = intent.getStringExtra("path");
                orderFragment.notifyCommandInvoiceBuilt(path);
                // Without a document there is nothing to send.
                enableRightButton(path != null);
            } else if (BroadcastHelper.COMMAND_SENT.equals(intent.getAction())) {
                orderFragment.notifyCommandSent(intent.getBooleanExtra("success", false));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity);

        orderFragment = (OrderFragment) getSupportFragmentManager().findFragmentById(R.id.orderFragment);

        previousButton = findViewById(R.id.previousButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderFragment.onPreviousStep();
            }
        });

        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderFragment.onNextStep();
            }
        });
    }

    @Override
    protected BroadcastReceiver getIntentReceiver() {
        return intentReceiver;
    }

    @Override
    protected List<IntentFilter> getIntentFilter() {
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(new IntentFilter(BroadcastHelper.COMMAND_INVOICE_BUILT));
        filters.add(new IntentFilter(BroadcastHelper.COMMAND_SENT));
        return filters;
    }

    public Command getCommand() {
        if (command == null) {
            command = CommandDAO.getInstance().getById(CatalogAirApplication.getInstance().getCurrentCommandId());
        }
        return command;
    }

    public void enableRightButton(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    @Override
    public void onOrderStepModification() {
        int step = orderFragment.getCurrentItem();
        previousButton.setEnabled(step > 0);
        nextButton.setText(step == LAST_STEP ? R.string.order_send : R.string.order_next);
        nextButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pickers are started on the activity, so their results are handed on to the steps.
        orderFragment.onActivityResult(requestCode, resultCode, data);
    }
}
