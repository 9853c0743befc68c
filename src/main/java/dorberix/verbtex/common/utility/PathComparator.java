package dorberix.verbtex.common.utility;

import java.util.Comparator;

import dorberix.verbtex.database.DropboxSync;

/**
 * Comparator for sorting sync entries by path, so a folder comes before the entries inside it.
 */
public class PathComparator implements Comparator<DropboxSync> {

    @Override
    public int compare(DropboxSync lhs, DropboxSync rhs) {
        if (lhs.getPath() == null && rhs.getPath() == null)
            return 0;
        if (lhs.getPath() == null)
            return 1;
        if (rhs.getPath() == null)
            return -1;

        return lhs.getPath().compareTo(rhs.getPath());
    }
}
