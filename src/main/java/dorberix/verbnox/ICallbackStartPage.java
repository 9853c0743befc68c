/*
 * Callback that announces a new page with its size, margins and content area.
 */
package dorberix.verbnox;

public interface ICallbackStartPage {
    void execute(float pageWidth, float pageHeight, float marginLeft, float contentWidth, float marginTop, float contentHeight);
}
