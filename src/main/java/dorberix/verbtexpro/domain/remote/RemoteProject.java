/*
 * A project from the server that carries a sharing state, a permission and an owner, and shows
 * them after its name in toString. setStrings must supply the three format strings before toString
 * runs for a Shared or Collaborated project.
 */
package dorberix.verbtexpro.domain.remote;

import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.domain.ProjectPermission;
import dorberix.verbtexpro.domain.ProjectState;

public class RemoteProject extends ProjectBase {

    private static final long serialVersionUID = -5898941308918378791L;
    private String  sharedInBraces;
    private String  byReadOnlyInBraces;
    private String  byInBraces;
    /**
     * Starts as the empty constant, so formatting before setOwner inserts that constant rather
     * than null.
     */
    private String  _owner = Constant.CHARACTER_EMPTY;

    public RemoteProject() {}

    /**
     * Overwrites the NotShared and Writable defaults that ProjectBase sets.
     */
    public RemoteProject(long id, String name, ProjectState state, ProjectPermission permission) {
        super(id, name);
        _state = state;
        _permission = permission;
    }

    public void setOwner(String owner) {
        this._owner = owner;
    }

    public void setProjectState(ProjectState state) {
        _state = state;
    }

    public void setStrings(String sharedInBraces, String byReadOnlyInBraces, String byInBraces) {
        this.sharedInBraces = sharedInBraces;
        this.byReadOnlyInBraces = byReadOnlyInBraces;
        this.byInBraces = byInBraces;
    }

    /**
     * NotShared gives the bare name. For a Collaborated, ReadOnly project named Thesis with owner
     * x and read-only format "(by %s)", the result is Thesis, then the whitespace constant, then
     * "(by x)".
     */
    @Override
    public String toString() {
        String str = Constant.CHARACTER_EMPTY;
        if (_state == ProjectState.Shared) {
            str = Constant.CHARACTER_WHITESPACE + sharedInBraces;
        } else if (_state == ProjectState.Collaborated) {
            if (_permission == ProjectPermission.ReadOnly) {
                str = Constant.CHARACTER_WHITESPACE + String.format(byReadOnlyInBraces, _owner);
            } else {
                str = Constant.CHARACTER_WHITESPACE + String.format(byInBraces, _owner);
            }
        }
        return this._name + str;
    }
}
