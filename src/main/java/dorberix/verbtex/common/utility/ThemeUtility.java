package dorberix.verbtex.common.utility;

import android.content.SharedPreferences;

import dorberix.verbtex.R;

public class ThemeUtility {

    /**
     * Value of PREF_THEME that selects the dark theme; any other value selects the light one.
     */
    private static final String THEME_DARK = "dark";

    public static int getAppTheme(SharedPreferences sharedPreferences) {
        String theme = sharedPreferences.getString(Constant.PREF_THEME, null);
        return THEME_DARK.equals(theme) ? R.style.AppThemeDark : R.style.AppThemeLight;
    }

    /**
     * The project list's row layout for the app's theme. Both themes share one layout; its colours
     * come from the theme.
     */
    public static int getListViewItemTheme(SharedPreferences sharedPreferences) {
        return R.layout.projectlist_item;
    }
}
