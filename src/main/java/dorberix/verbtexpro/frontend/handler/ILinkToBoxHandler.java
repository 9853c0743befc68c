/*
 * Callback interface with one no-argument method, linkToBox, for implementers.
 */
package dorberix.verbtexpro.frontend.handler;

public interface ILinkToBoxHandler {
    public void linkToBox();
}
