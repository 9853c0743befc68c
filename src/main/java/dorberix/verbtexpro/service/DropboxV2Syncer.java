/*
 * Connects the app's cloud-sync operations to a Dropbox client: creating, deleting, listing,
 * downloading and uploading paths, and returning a modification date where one is produced. There
 * is one instance per process, and the client is a static field built from an access token stored
 * in the default shared preferences. authenticate must run before any file operation, because
 * those operations use sDbxClient directly. Failed preconditions and library exceptions are
 * rethrown through sneakyThrow, so checked exceptions can leave methods that do not declare them.
 */
package dorberix.verbtexpro.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.a.b_2;
import com.dropbox.core.e.a_2;
import com.dropbox.core.e.f.ac;
import com.dropbox.core.e.f.ap;
import com.dropbox.core.e.f.n;
import com.dropbox.core.e.f.p;
import com.dropbox.core.e.f.x;
import com.dropbox.core.h;
import com.dropbox.core.j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.service.domain.CloudItem;

public class DropboxV2Syncer extends CloudSyncer {

	private static final String TAG = "DropboxSyncer";

	private volatile static DropboxV2Syncer synchronizer = null;
	private static a_2 sDbxClient;

	private final String DB_CONFIG_ID = "dorberix.com/1.0";

	private DropboxV2Syncer(Context context) {
		super(context);

		setup();
	}

	/**
	 * Double-checked locking means only the first call constructs the instance, so the context
	 * passed on that call is the one kept, and later contexts are ignored.
	 */
	public static DropboxV2Syncer getInstance(Context context) {
		if (synchronizer == null) {
			synchronized (DropboxV2Syncer.class) {
				if (synchronizer == null) {
					synchronizer = new DropboxV2Syncer(context);
				}
			}
		}
		return synchronizer;
	}

	/**
	 * Returns whichever of the two dates is later; when the times are equal, c() is returned.
	 */
	private Date getModified(n fileMetadata) {
		return fileMetadata.b().getTime() > fileMetadata.c().getTime() ? fileMetadata.b() : fileMetadata.c();
	}

	/**
	 * Any stored token counts, even an empty string, and a null context gives false instead of
	 * failing in the preference lookup.
	 */
	private boolean hasToken() {
		if (context == null) {
			return false;
		}

		return PreferenceManager.getDefaultSharedPreferences(context).getString("dropbox-access-token", null) != null;
	}

	/**
	 * Builds the client only when none exists, so a token passed while a client is set is ignored
	 * until unlink clears it.
	 */
	private void initDbx(String accessToken) {
		// Create Dropbox client
		if (sDbxClient == null) {
			j config = j.a(DB_CONFIG_ID).a(new b_2(b_2.a())).a();
			sDbxClient = new a_2(config, accessToken);
		}
	}

	private synchronized void setup() {
	}

	/**
	 * Tries the stored token first, and otherwise takes one from com.dropbox.core.android.a_2.a()
	 * and saves it. Returns false only when neither source yields a token.
	 */
	@Override
	public boolean authenticate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String accessToken = prefs.getString("dropbox-access-token", null);
		if (accessToken == null) {
			accessToken = com.dropbox.core.android.a_2.a();

			if (accessToken != null) {
				prefs.edit().putString("dropbox-access-token", accessToken).apply();
				initDbx(accessToken);
				return true;
			}
		} else {
			initDbx(accessToken);
			return true;
		}

		return false;
	}

	@Override
	protected Date createFolder(String folderToCreate) throws h {
		// Empty or relative paths are rejected by throwing a plain Exception through sneakyThrow,
		// although only h is declared.
		if (folderToCreate == null || folderToCreate.length() == 0) {
			Log.w(TAG, "[createFolder] The folder to create is not set. Do nothing");
			throw sneakyThrow(new Exception("[createFolder] The folder to create is not set. Do nothing"));
		}
		if (!folderToCreate.startsWith(Constant.CHARACTER_SEPARATOR)) {
			Log.w(TAG, "[createFolder] The folder " + folderToCreate + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
			throw sneakyThrow(new Exception("[createFolder] The folder " + folderToCreate + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing"));
		}

		sDbxClient.a().a(folderToCreate);

		return null;
	}

	@Override
	protected void deleteFile(String documentToDelete) throws h {
		if (documentToDelete == null || documentToDelete.length() == 0) {
			Log.w(TAG, "[deleteFile] The file to delete is not set. Do nothing");
			return;
		}

		sDbxClient.a().b(documentToDelete);
	}

	@Override
	protected void deleteFolder(String dirToDelete) throws h {
		if (dirToDelete == null || dirToDelete.length() == 0) {
			Log.w(TAG, "[deleteFolder] The folder to delete is not set. Do nothing");
			return;
		}

		sDbxClient.a().b(dirToDelete);
	}

	@Override
	protected Date downloadFile(String documentToDownload, File localDocument) throws h, IOException {
		if (documentToDownload == null || documentToDownload.length() == 0 || localDocument == null) {
			Log.w(TAG, "[downloadFile] The file to download is not set. Do nothing.");
			throw sneakyThrow(new Exception("[downloadFile] The file to download is not set. Do nothing."));
		}

		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(localDocument);
			// The content is streamed into the local file first, and the date then comes from a
			// second request; the cast fails with ClassCastException if that result is not an n.
			sDbxClient.a().c(documentToDownload).a(outputStream);

			return getModified((n) sDbxClient.a().d(documentToDownload));
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	@Override
	protected void handleError() {
		setup();
	}

	@Override
	public boolean isLinked() {
		return hasToken();
	}

	@Override
	protected List<CloudItem> search(String directory) throws h {
		List<CloudItem> result = new ArrayList<>();
		// The root "/" is passed to the listing call as an empty string.
		if (directory.equals("/")) {
			directory = "";
		}
		try {
			for (ac child : sDbxClient.a().e(directory).a()) {
				boolean isDir = false;
				Date lastUpdate = null;
				String revision = null;
				String name = child.a();
				// Folders get a null date and a null revision, while files get the later of their
				// two dates and their d() value.
				if (child instanceof p) {
					isDir = true;
				} else if (child instanceof n) {
					n file = (n) child;
					lastUpdate = getModified(file);
					revision = file.d();
				}

				final CloudItem cloudItem = new CloudItem();

				if (directory.equals(Constant.CHARACTER_SEPARATOR)) {
					cloudItem.setAbsolutePath(directory + name);
					cloudItem.setName(Constant.CHARACTER_SEPARATOR + name);
				} else {
					// For directory "/docs" and child "a.tex", the path is "/docs", then the
					// separator, then "a.tex". The name is always the separator followed by the
					// child name, whichever branch runs.
					cloudItem.setAbsolutePath(directory + Constant.CHARACTER_SEPARATOR + name);
					cloudItem.setName(Constant.CHARACTER_SEPARATOR + name);
				}
				cloudItem.setDirectory(isDir);
				cloudItem.setModifiedAt(lastUpdate);
				cloudItem.setRevision(revision);

				result.add(cloudItem);
			}
		} catch (x e) {
			Log.w(TAG, "Can't read folder " + directory + ". Assume is was deleted. Do nothing.");
		}

		return result;
	}

	@Override
	public void setRootFolderLocation() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String newLocation = prefs.getString("prefDropboxLocation", Constant.CHARACTER_EMPTY);
		// An empty or missing preference leaves the inherited root-folder values unchanged.
		if (newLocation != null && !newLocation.equals(Constant.CHARACTER_EMPTY)) {
			cloudRootFolder = newLocation;

			cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + cloudRootFolder;
		}
	}

	@Override
	public Intent startAuthentication() {
		com.dropbox.core.android.a_2.a(context, "YOUR_DROPBOX_APP_KEY");

		return null;
	}

	@Override
	public void unlink() {
		// Clearing the static client makes the next initDbx build a new client from whatever token
		// is stored at that point.
		sDbxClient = null;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("dropbox-access-token");
		editor.commit();
	}

	@Override
	protected Date uploadFile(String localDocument, InputStream inputStream, long size, String dbxPath) {
		// Every throwable, including the precondition Exception, is caught and rethrown unchanged
		// through sneakyThrow, so checked exceptions escape without a throws clause.
		try {
			if (localDocument == null || localDocument.length() == 0 || inputStream == null) {
				Log.w(TAG, "[uploadFile] The file to upload is not set. Do nothing.");
				throw new Exception("[uploadFile] The file to upload is not set. Do nothing.");
			}

			n meta = sDbxClient.a().f(dbxPath).a(ap.b).a(inputStream);
			return getModified(meta);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is to an erased type parameter, so it is never checked and the original
		// throwable propagates. The return type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
