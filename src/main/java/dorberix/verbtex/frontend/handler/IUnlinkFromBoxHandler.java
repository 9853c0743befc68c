/*
 * Callback contract with one method, unlinkFromBox, which takes no argument and returns nothing.
 */
package dorberix.verbtex.frontend.handler;

public interface IUnlinkFromBoxHandler {
    void unlinkFromBox();
}
