/*
 * Describes one unit that the generator lays out: a text run, a formatting marker, a graphic, a
 * table, a minipage, a label, math, or a container of other items. The type field selects which of
 * the many public fields matter. DisplayItemFactory builds the common kinds, and all fields are
 * public and can be set directly afterwards. Nested content hangs off the lists for footnotes,
 * superscripts and subscripts, and off the table, frac, sqrt and math records.
 */
package dorberix.verbnox.generator;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.figure.ImageInfo;
import dorberix.verbnox.generator.math.FracInfo;
import dorberix.verbnox.generator.math.MathGenerator;
import dorberix.verbnox.generator.math.MathInfo;
import dorberix.verbnox.generator.math.SqrtInfo;
import dorberix.verbnox.generator.tabular.ColumnDef;
import dorberix.verbnox.generator.tabular.DisplayRow;
import dorberix.verbnox.generator.tabular.TableInfo;

public class DisplayItem {
    public enum FlushType {
        Justified,
        Left,
        Right
    }

    public enum CustomType {
        None,
        Sqrt,
        SqrtRoot,
        ListItem
    }
    public enum Type {
        Container,
        Text,
        Format,
        Graphic,
        Tabular,
        Minipage,
        Label,
        Math
    }

    public enum FontFace {
        Default,
        Typewriter
    }

    /**
     * Only meaningful when type is Format, which is also the only case in which toString prints
     * it; Format items built by createFormat carry no text.
     */
    public enum FormatType
    {
        None,
        NewLine,
        IndentLine,
        PageBreak,
        SmallSkip,
        MedSkip,
        BigSkip,
        VSpace,
        FlushNone,
        FlushLeft,
        FlushRight,
        CenterBlockStart,
        CenterBlockStop,
        CenterScopeStart,
        LeaveEnvironment,
        BlockStart,
        BlockStop,
        CenteredBlockStart,
        CenteredBlockStop,
        QuoteBlockStart,
        QuoteBlockStop,
        AbstractStart,
        AbstractTitleStart,
        AbstractTitleStop,
        AbstractStop,
        CaptionStart,
        CaptionStop,
        BeforeHeader,
        AfterHeader,
        ListStart,
        ListStop,
        ListDescriptionStart,
        ListDescriptionStop,
        ListItem,
        ListItemSkip,
        BibtexStart,
        BibtexStop,
        BibtexItem
    }
    public Type type;
    public String value;
    public float width;
    public float subWidth;
    public float superWidth;
    public float height;
    /**
     * Defaults to 10, the same fixed size that createText uses; createTextMath halves it for items
     * with a nonzero mathPosition.
     */
    public float fontSize = 10;
    public boolean isBold = false;
    public boolean isItalic = false;
    public FontFace fontFace = FontFace.Default;
    public boolean isMath = false;
    public FormatType formatType = FormatType.None;
    /**
     * Defaults to true; math items from the factory set it to false.
     */
    public boolean isNextWhitespace = true;
    public String environment = null;
    public boolean isRef = false;
    public boolean isBibliography = false;

    public boolean isCite = false;
    public boolean isFootnoteNumber = false;
    public int footNoteNumber = 1;

    /**
     * The child lists start empty rather than null, so items can be appended without a check.
     */
    public List<DisplayItem> footNote = new ArrayList<>();
    public float padding = 0;
    public List<DisplayItem> superScript = new ArrayList<>();
    public List<DisplayItem> subScript = new ArrayList<>();
    /**
     * Zero for ordinary placement; any other value makes createTextMath scale the item by a
     * sizeFactor of 0.5.
     */
    public int mathPosition = 0;
    public float sizeFactor = 1f;
    public MathGenerator.MathTokenType subType = MathGenerator.MathTokenType.OTHER;
    public CustomType customType = CustomType.None;
    public boolean hasSqrtLine = false;
    public boolean hasUnderline = false;
    public boolean isSplittable = false;
    public ImageInfo image = null;
    public boolean isInline = false;
    /**
     * The table, image and math records stay null unless a factory method or a caller sets them.
     */
    public TableInfo table;
    public List<DisplayRow> rows;
    public List<ColumnDef> columnDefs;
    public FracInfo frac;
    public SqrtInfo sqrt;
    public MathInfo math;

    /**
     * Leaves the font fields at their defaults: size 10, Default face, not bold or italic.
     */
    public DisplayItem(Type type, String text)
    {
        this.value = text;
        this.type = type;
    }

    /**
     * For items that carry no text, such as containers and format markers; value stays null.
     */
    public DisplayItem(Type type)
    {
        this.type = type;
    }


    public DisplayItem(Type type, String value, float fontSize, FontFace fontFace, boolean isBold, boolean isItalic)
    {
        this.type = type;
        this.value = value;
        this.fontSize = fontSize;
        this.fontFace = fontFace;
        this.isBold = isBold;
        this.isItalic = isItalic;
    }



    /**
     * Debug form: Format items print only their marker, e.g. <Format- type: NewLine>. Other items
     * print their value, size, bold flag, whitespace flag and math position, e.g. <Text-Hi-size:
     * 10.0 -isbold: false -inws: true -mp: 0>.
     */
    @Override
    public String toString() {
        StringBuilder asdf = new StringBuilder();
        asdf.append("<");
        asdf.append(type);
        if (type == Type.Format)
        {
            asdf.append("- type: ");
            asdf.append(formatType);
        }
        else
        {
            asdf.append("-");
            asdf.append(value);
            asdf.append("-size: ");
            asdf.append(fontSize);
            asdf.append(" -isbold: ");
            asdf.append(isBold);
            asdf.append(" -inws: ");
            asdf.append(isNextWhitespace);
            asdf.append(" -mp: ");
            asdf.append(mathPosition);
        }
        asdf.append(">");
        return asdf.toString();
    }
}
