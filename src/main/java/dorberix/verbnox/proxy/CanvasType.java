/*
 * Tags which payload a CanvasItem carries and how CanvasProxy lays it out.
 */
package dorberix.verbnox.proxy;

public enum CanvasType {
    none, line, table, image, verticalSpace, pageBreak
}
