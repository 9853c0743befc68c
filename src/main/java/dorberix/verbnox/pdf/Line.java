/*
 * A row of words plus a left offset that LineFlusher uses as the start x for left and justified
 * flush.
 */
package dorberix.verbnox.pdf;

import java.util.ArrayList;
import java.util.List;

public class Line {
    public List<Word> words = new ArrayList<>();
    public float leftPadding = 0;

    public Line(List<Word> words) {
        // Keeps the caller's list itself rather than a copy.
        this.words = words;
    }

    public Line() {
    }

    public int size() {
        return words.size();
    }
}
