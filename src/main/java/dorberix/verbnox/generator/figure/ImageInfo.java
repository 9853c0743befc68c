package dorberix.verbnox.generator.figure;

import android.graphics.Bitmap;

import dorberix.verbnox.pdf.Alignment;

/**
 * A loaded image with its display size. The alignment is set when the image is laid out.
 */
public class ImageInfo {
    public Bitmap bitmap;
    public float width;
    public float height;
    public Alignment alignment = Alignment.none;

    public ImageInfo(Bitmap bitmap, float width, float height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }
}
