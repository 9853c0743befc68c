/*
 * Contract for a view that accepts an observer and notifies it of changes.
 */
package dorberix.verbtex.editor;

public interface IMeasureScrollViewChangeObservable {
    void notifyObservers();
    void registerObserver(IMesaureScrollViewChangeObserver observer);
}
