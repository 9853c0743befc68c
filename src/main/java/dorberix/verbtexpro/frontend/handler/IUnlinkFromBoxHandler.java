/*
 * Callback interface with one no-argument method, unlinkFromBox, for implementers.
 */
package dorberix.verbtexpro.frontend.handler;

public interface IUnlinkFromBoxHandler {
    public void unlinkFromBox();
}
