/*
 * Finds an image file under a root directory by trying the bare name and then the .png, .jpg and
 * .jpeg suffixes in that order, and decodes it with BitmapFactory. getImage logs a warning and
 * returns null when no candidate exists or decoding fails. getImageDimensions builds on getImage
 * and reports the bitmap's pixel width and height.
 */
package dorberix.verbnox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class ImageUtility
{
    private static final ILogger logger = LogManager.getLogger();

    public static Bitmap getImage(final File rootDir, final String filename) {
        // We know filetype?
        File file = new File(rootDir.getAbsolutePath() + "/" + filename);
        // An exact match wins, so a name that already has its extension is used as given; for
        // "logo" with only logo.jpg present, the search stops at the .jpg try.
        if (!file.exists()) {
            // We try .png
            file = new File(rootDir.getAbsolutePath() + "/" + filename + ".png");
            // Not existing
            if (!file.exists()) {
                // We try .jpg
                file = new File(rootDir.getAbsolutePath() + "/" + filename + ".jpg");
                if (!file.exists()) {
                    // We try .jpeg
                    file = new File(rootDir.getAbsolutePath() + "/" + filename + ".jpeg");
                }
            }
        }

        // After the last fallback, file points at the .jpeg candidate, so this one check covers
        // every try.
        if (!file.exists()) {
            logger.warn("Image " + filename + " not found.");
            return null;
        }
        else {
            // decodeFile gives null for content it cannot decode, which the branch below handles.
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (myBitmap != null) {
                return myBitmap;
            }
            else {
                logger.warn("Image " + filename + " could not be decoded.");
                return null;
            }
        }
    }

    static ImageInfo getImageDimensions(final File rootDir, final String filename) {
        Bitmap dim = getImage(rootDir, filename);
        ImageInfo info = new ImageInfo();
        // A missing or undecodable image gives an ImageInfo of 0 by 0 instead of null, so callers
        // need no null check.
        if (dim == null) {
            return info;
        }
        else {
            info.width = dim.getWidth();
            info.height = dim.getHeight();
            return info;
        }
    }
}
