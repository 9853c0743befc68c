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
        if (lhs.getName() == null && rhs.getName() == null)
            return 0;
        if (lhs.getName() == null)
            return 1;
        if (rhs.getName() == null)
            return -1;

        return lhs.getName().toLowerCase().compareTo(
                rhs.getName().toLowerCase());
    }
}
