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
        return DocumentNameComparator.compareNames(lhs.getName(), rhs.getName());
    }
}
