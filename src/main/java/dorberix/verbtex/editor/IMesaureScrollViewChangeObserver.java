/*
 * Callback that MeasureScrollView invokes when its height or scroll position changes.
 */
package dorberix.verbtex.editor;

public interface IMesaureScrollViewChangeObserver {
    void scrollViewChanged();
}
