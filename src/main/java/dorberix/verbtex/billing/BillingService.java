/*
 * Billing entry points: setup with a Context, and a purchase started from an Activity.
 */
package dorberix.verbtex.billing;

import android.app.Activity;
import android.content.Context;

public class BillingService {
    public void init(Context context){
    }

    public void startPurchase(Activity activity){
    }
}
