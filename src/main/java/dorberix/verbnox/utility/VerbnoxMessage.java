/*
 * Carries one diagnostic for the user: its text, a severity, the component that raised it, and
 * optionally a source position as MetaInfo.
 */
package dorberix.verbnox.utility;

public class VerbnoxMessage {

    public String text;
    public Level level;
    public Location location;
    public MetaInfo metaInfo;

    public enum Level {
        Info,
        Warn,
        Error
    }

    public enum Location {
        MathGenerator,
        DisplayItemGenerator,
        TableGenerator,
        ImageGenerator,
        PdfGenerator,
        Parser,
        NumberUtility,
        VerbtUtility,
        MaketitleUtility,
        ParseItemProcessor,
        CommandUtility,
        EnvUtility,
    }

    /**
     * Leaves metaInfo null; use the four-argument form to attach a position.
     */
    public VerbnoxMessage(String text, Level level, Location location) {
        this.text = text;
        this.level = level;
        this.location = location;
    }

    public VerbnoxMessage(String text, Level level, Location location, MetaInfo metaInfo) {
        this.text = text;
        this.level = level;
        this.location = location;
        this.metaInfo = metaInfo;
    }

    /**
     * Only the text is returned; level, location and position are left out.
     */
    @Override
    public String toString() {
        return this.text;
    }

}
