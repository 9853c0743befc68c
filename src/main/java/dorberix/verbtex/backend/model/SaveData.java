/*
 * Save request carrying the texts to store; the list stays null until assigned.
 */
package dorberix.verbtex.backend.model;

import java.util.List;

public class SaveData {
    public List<TextData> files = null;
}
