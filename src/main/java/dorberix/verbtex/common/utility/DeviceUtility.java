package dorberix.verbtex.common.utility;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtility {

    /**
     * A device counts as a tablet from the large screen size class on.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
