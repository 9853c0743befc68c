/*
 * Heading kinds ordered by depth; None (0) marks file nodes, and OutlineManager subtracts the
 * values to compute levels.
 */
package dorberix.verbtex.outline;

public enum OutlineType {
    None(0),
    Part(1),
    Chapter(2),
    Section(3),
    Subsection(4),
    Subsubsection(5),
    Paragraph(6),
    Subparagraph(7);

    private final int value;

    OutlineType(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
