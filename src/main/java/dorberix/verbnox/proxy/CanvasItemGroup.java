/*
 * Holds a mutable list of canvas items, which starts out empty.
 */
package dorberix.verbnox.proxy;

import java.util.ArrayList;
import java.util.List;

public class CanvasItemGroup {
    public List<CanvasItem> canvasItems = new ArrayList<>();
}
