package dorberix.verbtexpro.editor;

/**
 * Interface for the measure scroll view observable (subject).
 */
public interface IMeasureScrollViewChangeObservable {

    /**
     * Notifies observers of the change.
     */
    void notifyObservers();

    /**
     * Registers observer.
     *
     * @param observer Observer.
     */
    void registerObserver(IMesaureScrollViewChangeObserver observer);

}
