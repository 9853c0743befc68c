/*
 * Request holding a single UUID scaToken, null until the caller sets it.
 */
package dorberix.verbtex.backend.model;

import java.util.UUID;

public class PollScaData {
    public UUID scaToken = null;
}
