/*
 * Returns the linked syncer for a context, checking the Dropbox one before the Box one, or null
 * when neither is linked or the context is null.
 */
package dorberix.verbtex.service;

import android.content.Context;

public class CloudSynchronizerFactory {

    public static ISyncer getSynchronizer(Context context) {
        if (context == null) {
            return null;
        }

        ISyncer syncer = DropboxV2Syncer.getInstance(context);
        if (syncer.isLinked()) {
            return syncer;
        }
        syncer = BoxSyncer.getInstance(context);
        return syncer.isLinked() ? syncer : null;
    }
}
