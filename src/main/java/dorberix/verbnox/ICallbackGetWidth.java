/*
 * Callback that measures the width of text for a Paint and image flag.
 */
package dorberix.verbnox;

public interface ICallbackGetWidth {
    float execute(String text, Paint paint, int imageFlag);
}
