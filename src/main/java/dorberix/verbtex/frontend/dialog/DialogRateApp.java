/*
 * Asks the user to rate the app with three buttons and stores the choice as an int under
 * "prefRateMarket": -1 for now and for never, 0 for later. "Now" opens the market page. "Later"
 * and "never" start the intent given through setNextIntent, if there is one.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

public class DialogRateApp extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Optional follow-up activity, started only by the later and never buttons; it stays null
     * unless setNextIntent is called before a tap.
     */
    private Intent nextIntent = null;

    public DialogRateApp() {
    }

    /**
     * Reads preferences through the dialog's view, so it needs getView() to be non-null; commit()
     * writes synchronously.
     */
    private void setRateCount(int newRateCount) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();

        editor.putInt("prefRateMarket", newRateCount);
        editor.commit();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rate_app, container);

        view.findViewById(R.id.btnNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug("Rate now");

                // The value is stored before dismiss, while the view that setRateCount reads is
                // still in place.
                setRateCount(-1);

                dismiss();

                try {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                    goToMarket.setData(Constant.MARKET_URI_VERBTEX_PRO);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.errorNoProgramThatDisplaysMarket, Toast.LENGTH_SHORT).show();
                }
            }
        });

        view.findViewById(R.id.btnLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug("Rate later");

                setRateCount(0);

                dismiss();

                if (nextIntent != null) {
                    startActivity(nextIntent);
                }
            }
        });

        view.findViewById(R.id.btnNever).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.debug("Rate never");

                // "Never" stores the same -1 as rating now; only "later" sets the value to 0.
                setRateCount(-1);

                dismiss();

                if (nextIntent != null) {
                    startActivity(nextIntent);
                }
            }
        });

        return view;
    }

    public void setNextIntent(Intent nextIntent) {
        this.nextIntent = nextIntent;
    }
}
