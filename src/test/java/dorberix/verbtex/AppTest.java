/*
 * Drives the launcher activity under Robolectric through the app's first screens: the terms-of-use
 * dialog, the choice between local and cloud mode, a one-time notice about old stored keys, a
 * crash notice on the next start and the rate dialog. The tests and the app share the default
 * shared preferences, so a value written before start() or launcher() decides which branch the
 * launcher takes. The helpers idle the main looper after setup and after clicks, so that dialogs
 * and preference writes from posted work are in place before the assertions run.
 */
package dorberix.verbtex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.VerbTexActivity;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dorberix.verbtex.frontend.remote.RemoteLoginRegisterActivity;

/** Start, crash notice, rate dialog: through the launcher as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The preferences the app itself reads and writes, so a test can seed or inspect the app's
     * state through them.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() runs create, start and resume; the looper is then idled so that dialogs shown from
     * posted work exist when the caller looks for them. The terms preference is left as it is, so
     * a first start shows the terms dialog.
     */
    private VerbTexActivity start() {
        ActivityController<VerbTexActivity> controller = Robolectric.buildActivity(VerbTexActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The launcher as started after an earlier start whose terms of use were accepted. */
    static VerbTexActivity launcher() {
        // commit() stores the acceptance before setup reads it; without it the launcher would show
        // the terms dialog instead of answering its mode buttons. The method is package-static so
        // that CloudEditorTest can begin its flows here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Constant.PREF_IS_ACCEPT_TERMS_OF_USE, true).commit();
        return Robolectric.buildActivity(VerbTexActivity.class).setup().get();
    }

    /** The terms of use that a start shows, answered with the given button. */
    private void answerTerms(VerbTexActivity activity, int button) {
        // The view is used at once, so a missing terms dialog ends the test with a
        // NullPointerException rather than an assertion message.
        DialogFragment terms = dialog(activity, "dialog_termsofuse");
        // The user cannot dismiss the dialog with back or an outside tap; only its buttons answer
        // it.
        assertFalse(terms.isCancelable());
        // The looper is idled afterwards so the button's effect, finishing the activity or storing
        // the acceptance, has landed before the caller asserts.
        terms.getView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The looper is idled first because a dialog fragment is added by a transaction that runs
     * later, and findFragmentByTag returns null until it has run.
     */
    private DialogFragment dialog(VerbTexActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void launcherAsksForTheTermsThenOpensLocalAndCloudMode() {
        // Declining the terms closes the launcher; the next start asks again.
        VerbTexActivity activity = start();
        // A fresh start stores this flag as true before the terms are answered.
        assertTrue(prefs().getBoolean("prefIsLimited", false));
        answerTerms(activity, R.id.btnTermsOfUseDecline);
        // Declining finishes the activity and leaves the acceptance unset, so the next start()
        // shows the dialog again.
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean(Constant.PREF_IS_ACCEPT_TERMS_OF_USE, false));

        answerTerms(start(), R.id.btnTermsOfUseAccept);
        assertTrue(prefs().getBoolean(Constant.PREF_IS_ACCEPT_TERMS_OF_USE, false));
        // On a third start the acceptance is stored, so there is no terms dialog, and the splash
        // image, the application context and the Local folder under the external files dir are all
        // in place.
        activity = start();
        assertNull(dialog(activity, "dialog_termsofuse"));
        assertNotNull(((ImageView) activity.findViewById(R.id.ivSplash)).getDrawable());
        assertTrue(VerbTexApplication.getAppContext() != null);
        assertTrue(new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Local").isDirectory());

        activity.findViewById(R.id.btnLocal).performClick();
        // getNextStartedActivity consumes the intent, so the next check sees only the intent
        // started by the cloud button.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalProjectListActivity.class.getName(), next.getComponent().getClassName());

        activity.findViewById(R.id.btnRemote).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteLoginRegisterActivity.class.getName(), next.getComponent().getClassName());
        // The two mode clicks raised the counter from 0 to 2.
        assertEquals(2, prefs().getInt("prefRateMarket", 0));
    }

    @Test
    public void oldDropboxKeysShowTheMigrationNoticeOnce() {
        // With an old key and secret stored, the Local button shows the migration notice instead
        // of starting the list.
        prefs().edit().putString("prefDropboxKey", "k").putString("prefDropboxSecret", "s").commit();
        VerbTexActivity activity = launcher();
        activity.findViewById(R.id.btnLocal).performClick();
        assertNotNull(dialog(activity, "dialog_dropbox_pkce"));
        // No activity is started while the notice is up, and the key is already gone, so the
        // second click goes straight to the local list.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs().contains("prefDropboxKey"));
        activity.findViewById(R.id.btnLocal).performClick();
        assertEquals(LocalProjectListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashIsReportedOnNextStart() {
        start();
        // The start above installed the app's handler as the default, and it is taken from there.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            // The app's handler hands on to the default one it found; none is left to end the test.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (Throwable ignored) {
        }
        // The handler sets this flag so that a later start can show the notice.
        assertTrue(prefs().getBoolean("prefCrashedLastTime", false));

        // The notice waits until the terms of use are accepted.
        VerbTexActivity activity = start();
        // The terms were never accepted in this test's preferences, so no notice is shown and the
        // flag stays set.
        assertNull(dialog(activity, "DialogCrashedLastTime"));
        answerTerms(activity, R.id.btnTermsOfUseAccept);
        assertTrue(prefs().getBoolean("prefCrashedLastTime", false));

        activity = start();
        // After acceptance, the next start shows the notice and clears the flag, so the notice
        // comes only once.
        assertNotNull(dialog(activity, "DialogCrashedLastTime"));
        assertFalse(prefs().getBoolean("prefCrashedLastTime", false));
    }

    @Test
    public void rateDialogAfterThreeStartsSendsToMarketOrContinues() {
        // With the counter seeded at 3, the next Local click shows the rate dialog instead of
        // starting the list.
        prefs().edit().putInt("prefRateMarket", 3).commit();
        VerbTexActivity activity = launcher();
        activity.findViewById(R.id.btnLocal).performClick();
        DialogFragment rate = dialog(activity, "dialog_rate_app");
        assertNotNull(rate);
        ((Button) rate.getView().findViewById(R.id.btnNow)).performClick();
        // The Now button opens the market URI with ACTION_VIEW.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Constant.MARKET_URI_VERBTEX_PRO, market.getData());
        // -1 is the value the Now button leaves.
        assertEquals(-1, prefs().getInt("prefRateMarket", 0));

        // The counter is reset to 3 to reach the dialog again on the same activity.
        prefs().edit().putInt("prefRateMarket", 3).commit();
        activity.findViewById(R.id.btnLocal).performClick();
        rate = dialog(activity, "dialog_rate_app");
        rate.getView().findViewById(R.id.btnLater).performClick();
        // Later sets the counter to 0; the default of -5 shows that 0 was written and is not just
        // the fallback. The list is still started afterwards.
        assertEquals(0, prefs().getInt("prefRateMarket", -5));
        assertEquals(LocalProjectListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
