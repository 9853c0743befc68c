/*
 * Delivers the outcome of an asynchronous operation as a result value together with an Exception
 * argument.
 */
package dorberix.verbtex.backend;

public interface IAsyncCallback<T> {
    void onResult(T result, Exception exception);
}
