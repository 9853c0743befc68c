/*
 * Plain holder for an image's width and height, both defaulting to zero.
 */
package dorberix.verbnox;

public class ImageInfo {
    public float width;
    public float height;
}
