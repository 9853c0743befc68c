package dorberix.verbnox;

/**
 * Receives the engine's progress states 1 to 6 from VerbnoxWrapper.execute.
 */
public interface ICallbackState {
    void execute(int state);
}
