/*
 * Callback that receives only a result value, with no Exception argument as in IAsyncCallback.
 */
package dorberix.verbtexpro.backend;

public interface IRemoteCallback<T> {
    void onResult(T result);
}
