package dorberix.verbnox.generator;

/**
 * Labels for enumerate items. Both methods return null when the number has no such label.
 */
public class ListUtility {

    private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] ROMAN_SYMBOLS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    /**
     * 1 gives "a", 26 gives "z".
     */
    public static String toLowerCaseLetter(int number) {
        if (number < 1 || number > 26) {
            return null;
        }
        return String.valueOf((char) ('a' + number - 1));
    }

    /**
     * Upper-case Roman numeral, for example 4 gives "IV". Only 1 to 3999 have one.
     */
    public static String toRoman(int number) {
        if (number < 1 || number > 3999) {
            return null;
        }
        StringBuilder roman = new StringBuilder();
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            while (number >= ROMAN_VALUES[i]) {
                roman.append(ROMAN_SYMBOLS[i]);
                number -= ROMAN_VALUES[i];
            }
        }
        return roman.toString();
    }
}
