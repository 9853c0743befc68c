/*
 * Callback contract with one method, linkToBox, which takes no argument and returns nothing.
 */
package dorberix.verbtex.frontend.handler;

public interface ILinkToBoxHandler {
    void linkToBox();
}
