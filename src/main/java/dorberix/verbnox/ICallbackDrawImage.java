/*
 * Callback that draws a named image into the given box, returning an int.
 */
package dorberix.verbnox;

public interface ICallbackDrawImage {
    int execute(String filename, float x, float y, float width, float height);
}
