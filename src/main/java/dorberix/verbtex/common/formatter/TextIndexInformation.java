package dorberix.verbtex.common.formatter;

/**
 * Range of text, from startIndex to endIndex, that a formatter works on. -1 marks an unknown
 * index.
 */
public class TextIndexInformation {
    private final int startIndex;
    private final int endIndex;

    public TextIndexInformation(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
