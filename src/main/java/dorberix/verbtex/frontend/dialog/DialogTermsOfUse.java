package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;

/**
 * The terms of use, shown by the launcher until they are accepted. Accepting stores
 * PREF_IS_ACCEPT_TERMS_OF_USE; declining closes the launcher. It can only be left by one of them.
 */
public class DialogTermsOfUse extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_terms_of_use, container);

        getDialog().setTitle(R.string.lblTermsOfUse);
        // Neither a touch outside nor the back key closes it.
        setCancelable(false);

        view.findViewById(R.id.btnTermsOfUseAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(v.getContext()).edit()
                        .putBoolean(Constant.PREF_IS_ACCEPT_TERMS_OF_USE, true).commit();
                dismiss();
            }
        });

        view.findViewById(R.id.btnTermsOfUseDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                getActivity().finish();
            }
        });

        return view;
    }
}
