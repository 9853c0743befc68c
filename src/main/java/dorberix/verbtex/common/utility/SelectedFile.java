package dorberix.verbtex.common.utility;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

/**
 * A file the user picked, given by its content URI.
 */
public class SelectedFile {

    private final static ILogger logger = LogManager.getLogger();

    private final Uri uri;

    public SelectedFile(Uri uri) {
        this.uri = uri;
    }

    /**
     * The display name the provider reports, else the last segment of the URI.
     */
    public String getName(Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && !cursor.isNull(index))
                    return cursor.getString(index);
            }
        } catch (Exception ex) {
            // Fall back to the URI.
            logger.warn(ex, "[getName] Could not query " + uri);
        }
        return uri.getLastPathSegment();
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The size the provider reports, else the length of the opened file, else 0.
     */
    public long length(Context context) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0 && !cursor.isNull(index))
                    return cursor.getLong(index);
            }
        } catch (Exception ex) {
            // Fall back to the file descriptor.
            logger.warn(ex, "[length] Could not query " + uri);
        }

        try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (descriptor != null && descriptor.getLength() >= 0)
                return descriptor.getLength();
        } catch (Exception ex) {
            // Unknown size.
            logger.warn(ex, "[length] Could not open " + uri);
        }
        return 0;
    }
}
