/*
 * Callback that draws a straight line from (x1, y1) to (x2, y2).
 */
package dorberix.verbnox;

public interface ICallbackDrawLine {
    void execute(float x1, float y1, float x2, float y2);
}
