package dorberix.verbtexpro.service;

import android.content.Context;

public class CloudSynchronizerFactory {	
	// Returns the first linked syncer, or null if none is linked
	public static ISyncer getSynchronizer(Context context) {		
		// Dropbox takes precedence; when both services are linked, the Box syncer is never
		// returned.
		ISyncer syncer = DropboxV2Syncer.getInstance(context); 
		if (syncer.isLinked() == true) {
			return syncer;
		}

		syncer = BoxSyncer.getInstance(context);
		if (syncer.isLinked() == true) {
			return syncer;
		}
		
		return null;
	}
}
