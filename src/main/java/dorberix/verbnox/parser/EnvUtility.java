/*
 * Closes environments on a stack of names whose last element is the innermost open one.
 */
package dorberix.verbnox.parser;

import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.VerbnoxMessage;

public class EnvUtility {
    /**
     * Compares against the top of the stack only; an empty stack never matches.
     */
    private static boolean isInCurrentEnvironment(String value, List<String> environments) {
        if (environments.size() > 0) {
            return environments.get(environments.size() - 1).equals(value);
        }
        return false;
    }

    private static boolean isInEnvironment(String value, List<String> environments) {
        for (String env : environments) {
            if (env.equals(value))
                return true;
        }
        return false;
    }

    /**
     * Only the innermost environment can be closed: on a match it is popped and a LeaveEnvironment
     * format item is added; otherwise the stack stays as it is and the warning names the expected
     * environment, or null when none is open.
     */
    public static void leaveEnv(String envName, List<String> environments, List<DisplayItem> displayItems) {
        if (isInCurrentEnvironment(envName, environments)) {
            environments.remove(environments.size() -1);
            DisplayItem format = DisplayItemFactory.createFormat(DisplayItem.FormatType.LeaveEnvironment);
            format.environment = envName;
            displayItems.add(format);
        } else {
            String env = null;
            if (environments.size() > 0) {
                env = environments.get(environments.size() - 1);
            }
            PdfState.messages.add(new VerbnoxMessage(
                    "Leaving wrong environment \\end{" + envName + "}. Should be \\end{" + env + "}.",
                    VerbnoxMessage.Level.Warn,
                    VerbnoxMessage.Location.EnvUtility));
        }
    }
}
