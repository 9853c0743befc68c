/*
 * Shows a limit message with a buy button and a cancel button. Buy starts a purchase on the host
 * activity through an injected BillingService and then closes the dialog; cancel only closes it.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.billing.BillingService;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class DialogMaximumReached extends DialogFragment {
    private final static ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The general message is used only when there are no arguments; with arguments, the
        // "message" entry always replaces it.
        String message = getString(R.string.errorMaximumReachedGeneral);
        Bundle bundle = getArguments();
        if(bundle != null) {
            message = bundle.getString("message");
        }

        View view = inflater.inflate(R.layout.dialog_maximum_reached, container);
        ((TextView)view.findViewById(R.id.tvMessage)).setText(message);
        view.findViewById(R.id.btnBuyNow).setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            // Without an attached activity no purchase can be started, so the dialog just closes.
            if (activity == null) {
                dismiss();
                return;
            }
            // The service is resolved through Injector at click time rather than held in a field.
            BillingService billingService = Injector.inject(BillingService.class);
            billingService.startPurchase(activity);
            dismiss();
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
        return view;
    }
}
