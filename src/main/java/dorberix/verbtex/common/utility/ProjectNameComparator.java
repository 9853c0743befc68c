package dorberix.verbtex.common.utility;

import java.util.Comparator;

import dorberix.verbtex.domain.ProjectBase;

/**
 * Comparator for sorting projects based on its name.
 */
public class ProjectNameComparator implements Comparator<ProjectBase> {

    /**
     * Null names sort after all others, and names differing only in case compare as equal.
     */
    @Override
    public int compare(ProjectBase lhs, ProjectBase rhs) {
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
