/*
 * Asks the user to rate the app and records the answer as prefRateMarket in default shared
 * preferences. Rate now and Never write -1; Later writes 0. Rate now opens the market page chosen
 * by Validator.isVerbTeXPro. Later and Never go on to nextIntent if setNextIntent set one before
 * showing. Unlike the other dialogs here, this one extends the framework DialogFragment.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Validator;

public class DialogRateApp extends DialogFragment
{
    private static final String TAG = "DialogRateApp";
    /**
     * Optional activity to continue to after Later or Never; when it is null the dialog only
     * closes.
     */
    private Intent nextIntent = null;

    /**
     * Takes its context from the view, so it must run while the view exists. commit writes
     * synchronously and replaces any earlier count.
     */
    private void setRateCount(int count)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prefRateMarket", count);
        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_rate_app, container);
        getDialog().setTitle(R.string.rate);

        final View btnNow = view.findViewById(R.id.btnNow);
        btnNow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(TAG, "Rate now");

                // Never writes the same -1, so the stored value does not tell the two answers
                // apart.
                setRateCount(-1);
                dismiss();

                // Rate now never starts nextIntent. If no app handles the market URI,
                // startActivity throws ActivityNotFoundException and a toast is shown instead.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Validator.isVerbTeXPro() ? Constant.MARKET_URI_VERBTEX_PRO : Constant.MERKET_URI_VERBTEX);
                    startActivity(intent);

                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(), R.string.errorNoProgramThatDisplaysMarket, Toast.LENGTH_SHORT).show();
                }
            }
        });

        final View btnLater = view.findViewById(R.id.btnLater);
        btnLater.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(TAG, "Rate later");

                // 0 keeps Later distinct from the -1 written by the other two buttons.
                setRateCount(0);
                dismiss();

                if (nextIntent != null)
                    startActivity(nextIntent);
            }
        });

        final View btnNever = view.findViewById(R.id.btnNever);
        btnNever.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(TAG, "Rate never");

                setRateCount(-1);
                dismiss();

                if (nextIntent != null)
                    startActivity(nextIntent);
            }
        });

        return view;
    }

    public void setNextIntent(Intent nextIntent)
    {
        this.nextIntent = nextIntent;
    }
}
