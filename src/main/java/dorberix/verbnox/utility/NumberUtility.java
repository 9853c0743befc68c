/*
 * Turns a LaTeX-style length like "2.5cm" into a value on a 72-per-inch scale, returned with its
 * unit. Unknown units add a warning to PdfState.messages and fall back to the text width.
 */
package dorberix.verbnox.utility;

import dorberix.verbnox.pdf.PdfState;

public class NumberUtility {

    private static float emToPx(float em) {
        return mmToPx(em * 4);
    }

    private static float exToPx(float ex) {
        return mmToPx(ex * 2);
    }

    /**
     * The number is every digit, '.' and '-' anywhere in the input, and the unit is whatever
     * follows that many characters, so the number must lead and be unbroken. For example, "2.5cm"
     * gives 25 mm × 0.0394 × 72 = 70.92.
     */
    public static NumberUnit getNumberUnit(String widthParameter) throws Exception {
        widthParameter = widthParameter.trim();
        StringBuilder trimmedString = new StringBuilder();
        widthParameter.chars()
                .mapToObj(e -> (char)e)
                .filter(c -> (Character.isDigit(c) || c.equals('.') || c.equals('-')))
                .forEach(trimmedString::append);
        String numberStr = trimmedString.toString();
        int indexOfUnit = numberStr.length();
        String unitStr = widthParameter.substring(indexOfUnit).trim();
        try {
            if (unitStr.equals("pt")) {
                return new NumberUnit(ptToPx(Float.parseFloat(numberStr)), unitStr);
            } else if (unitStr.equals("mm")) {
                return new NumberUnit(mmToPx(Float.parseFloat(numberStr)), unitStr);
            } else if (unitStr.equals("cm")) {
                return new NumberUnit(mmToPx(Float.parseFloat(numberStr) * 10), unitStr);
            } else if (unitStr.equals("in")) {
                return new NumberUnit(inToPx(Float.parseFloat(numberStr)), unitStr);
            } else if (unitStr.equals("ex")) {
                return new NumberUnit(exToPx(Float.parseFloat(numberStr)), unitStr);
            } else if (unitStr.equals("em")) {
                return new NumberUnit(emToPx(Float.parseFloat(numberStr)), unitStr);
            } else {
                PdfState.messages.add(
                    new VerbnoxMessage(
                            "Unknown unit: " + unitStr + " for number " + numberStr + ". Fallback to [width=\\textwidth].",
                            VerbnoxMessage.Level.Warn,
                            VerbnoxMessage.Location.NumberUtility
                    )
                );
                // Dividing by 72 and then multiplying by 72 cancels out, giving PdfState.textWidth
                // whatever number was given. Nothing is parsed here, so input without digits also
                // lands here.
                return new NumberUnit(inToPx(PdfState.textWidth / 72), unitStr);
            }
        } catch (Exception e) {
            // Reached when a known unit has no parseable number, e.g. "cm" alone.
            throw new Exception("Invalid parameter: "+widthParameter+".");
        }
    }

    private static float inToPx(float in) {
        return in * 72;
    }

    /**
     * 0.0394 approximates inches per millimetre, so 1 mm is about 2.84; em and ex count as 4 mm
     * and 2 mm.
     */
    private static float mmToPx(float mm) {
        return mm * 0.0394f * 72;
    }

    private static float ptToPx(float pt) {
        return pt * 0.0139f * 72;
    }

}
