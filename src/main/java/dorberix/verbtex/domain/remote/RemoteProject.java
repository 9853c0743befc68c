/*
 * A project from a server that also stores an owner and three display format strings, and builds
 * its list label from them. setStrings supplies the formats that toString uses for Shared and
 * Collaborated projects. setProjectState changes which label applies.
 */
package dorberix.verbtex.domain.remote;

import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.ProjectPermission;
import dorberix.verbtex.domain.ProjectState;

public class RemoteProject extends ProjectBase {
    private static final long serialVersionUID = -5898941308918378791L;
    private String sharedInBraces;
    private String byReadOnlyInBraces;
    private String byInBraces;
    /**
     * Defaults to empty, so an unset owner formats as empty text in the collaborated labels.
     */
    private String _owner = Constant.CHARACTER_EMPTY;

    public RemoteProject() {
    }

    public RemoteProject(long id, String name, ProjectState state, ProjectPermission permission) {
        super(id, name);
        this._state = state;
        this._permission = permission;
    }

    public void setOwner(String owner) {
        _owner = owner;
    }

    public void setProjectState(ProjectState state) {
        this._state = state;
    }

    public void setStrings(
            String sharedInBraces,
            String byReadOnlyInBraces,
            String byInBraces) {
        this.sharedInBraces = sharedInBraces;
        this.byReadOnlyInBraces = byReadOnlyInBraces;
        this.byInBraces = byInBraces;
    }

    @Override
    public String toString() {
        // NotShared gives the bare name. Shared appends the shared string after a whitespace
        // separator. Collaborated fills the owner into one of two formats, chosen by permission.
        // For example, a ReadOnly project named "Thesis" with byReadOnlyInBraces "(by %s, read
        // only)" shows "Thesis", the separator, then "(by <owner>, read only)".
        String suffix = Constant.CHARACTER_EMPTY;
        if (_state == ProjectState.Shared) {
            suffix = Constant.CHARACTER_WHITESPACE + sharedInBraces;
        } else if (_state == ProjectState.Collaborated) {
            if (_permission == ProjectPermission.ReadOnly)
                suffix = Constant.CHARACTER_WHITESPACE + String.format(byReadOnlyInBraces, _owner);
            else
                suffix = Constant.CHARACTER_WHITESPACE + String.format(byInBraces, _owner);
        }
        return _name + suffix;
    }
}
