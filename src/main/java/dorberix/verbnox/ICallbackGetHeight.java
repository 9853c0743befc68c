/*
 * Callback that measures the height of text for a Paint and image flag.
 */
package dorberix.verbnox;

public interface ICallbackGetHeight {
    float execute(String text, Paint paint, int imageFlag);
}
