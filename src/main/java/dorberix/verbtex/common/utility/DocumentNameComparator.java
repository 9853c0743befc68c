package dorberix.verbtex.common.utility;

import java.util.Comparator;

import dorberix.verbtex.domain.Document;

/**
 * Comparator for sorting documents based on its name.
 */
public class DocumentNameComparator implements Comparator<Document> {


    /**
     * Null names sort after all others, and names differing only in case compare as equal. Both
     * documents must be non-null.
     */
    @Override
    public int compare(Document lhs, Document rhs) {
        return compareNames(lhs.getName(), rhs.getName());
    }

    /**
     * The name order of this comparator, which ProjectNameComparator shares.
     */
    static int compareNames(String lhs, String rhs) {
        if (lhs == null && rhs == null)
            return 0;
        if (lhs == null)
            return 1;
        if (rhs == null)
            return -1;

        return lhs.toLowerCase().compareTo(
                rhs.toLowerCase());
    }
}
