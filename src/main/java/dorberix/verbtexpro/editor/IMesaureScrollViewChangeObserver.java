package dorberix.verbtexpro.editor;

/**
 * Interface for the measure scroll view observers (change event receiver).
 */
public interface IMesaureScrollViewChangeObserver {

    /**
     * Invoked when scroll view is changed.
     */
    void scrollViewChanged();

}
