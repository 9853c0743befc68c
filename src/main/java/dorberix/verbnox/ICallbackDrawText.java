/*
 * Callback that draws text at a position using the given Paint settings.
 */
package dorberix.verbnox;

public interface ICallbackDrawText {
    void execute(String text, float x, float y, Paint paint);
}
