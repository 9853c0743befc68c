/*
 * Groups lines together with a height value; PdfState.footNotes holds a list of these.
 */
package dorberix.verbnox.pdf;

import java.util.ArrayList;
import java.util.List;

public class Lines {
    public List<Line> line = new ArrayList<>();
    public float height = 0;
}
