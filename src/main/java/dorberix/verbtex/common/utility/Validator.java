package dorberix.verbtex.common.utility;

/**
 * Checks for user input and the edition of the app.
 */
public class Validator {

    /**
     * Characters that are not allowed in a file or folder name.
     */
    private static final String INVALID_NAME_CHARACTERS = "/\\:*?\"<>|";

    /**
     * Nothing in this build unlocks the Pro edition, so the free limits always apply.
     */
    public static boolean isVerbTeXPro() {
        return false;
    }

    /**
     * A letter of a TeX command name.
     */
    public static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * A letter or a brace, as in the rest of "\begin{itemize}".
     */
    public static boolean isSuffixLetter(char c) {
        return isLetter(c) || c == '{' || c == '}';
    }

    public static boolean isValidFileName(String name) {
        return name != null && name.trim().length() >= Constant.MIN_DOCUMENTNAME_LENGTH && isValidName(name);
    }

    /**
     * Empty or a path of valid names separated by CHARACTER_SEPARATOR; a leading or trailing
     * separator is allowed.
     */
    public static boolean isValidFolderName(String folder) {
        if (folder == null)
            return false;

        String trimmed = StringUtility.trimSlash(folder);
        if (trimmed.isEmpty())
            return true;

        for (String part : trimmed.split(Constant.CHARACTER_SEPARATOR, -1)) {
            if (part.trim().isEmpty() || !isValidName(part))
                return false;
        }
        return true;
    }

    public static boolean isValidProjectName(String name) {
        return name != null && name.trim().length() >= Constant.MIN_PROJECTNAME_LENGTH && isValidName(name);
    }

    /**
     * A single file or folder name: no separator, no character a file system rejects, and not
     * "." or "..".
     */
    private static boolean isValidName(String name) {
        if (name.trim().equals(".") || name.trim().equals(".."))
            return false;

        for (char c : name.toCharArray()) {
            if (c < ' ' || INVALID_NAME_CHARACTERS.indexOf(c) >= 0)
                return false;
        }
        return true;
    }
}
