package dorberix.verbnox;

/**
 * Passed through to the native generate pass, which supplies the state codes.
 */
public interface ICallbackState {
    void execute(int state);
}
