/*
 * Git operations with fixed integer codes; valueOf(int) maps a code back through a map filled once
 * in the static block and returns null for an unknown code.
 */
package dorberix.verbtex.service;

import java.util.HashMap;
import java.util.Map;

public enum GitAction {
    Default (0),
    DoFetch (1),
    DoFetchAndPrune (2),
    StageAllChanges (3),
    Clone (4);

    public final int value;

    GitAction(int value) {
        this.value = value;
    }

    private static Map<Integer, GitAction> map = new HashMap<Integer, GitAction>();

    static {
        for (GitAction gitAction : GitAction.values()) {
            map.put(gitAction.value, gitAction);
        }
    }

    public static GitAction valueOf(int value) {
        return (GitAction) map.get(value);
    }
}
