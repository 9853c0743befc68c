/*
 * Measures display items for page layout. It computes widths and heights per item type, greedily
 * breaks a sequence into lines no wider than PdfState.textWidth, and finds each line's height
 * together with the extent of math below the baseline. Sizes are read from values already stored
 * on each item, such as text height, math, sqrt or frac info, image and table. PaintUtility
 * supplies the Paint stored with each word when a block is laid out.
 */
package dorberix.verbnox.generator;

import android.graphics.Paint;

import java.util.List;

import dorberix.verbnox.generator.figure.ImageInfo;
import dorberix.verbnox.generator.math.FracInfo;
import dorberix.verbnox.generator.math.MathInfo;
import dorberix.verbnox.generator.math.SqrtInfo;
import dorberix.verbnox.pdf.Line;
import dorberix.verbnox.pdf.LineHeightInfo;
import dorberix.verbnox.pdf.Lines;
import dorberix.verbnox.pdf.PaintUtility;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.Word;

public class DisplayItemUtility {

  private final PaintUtility paintUtility;

  public DisplayItemUtility(PaintUtility paintUtility) {
    this.paintUtility = paintUtility;
  }

  private float lineSpacing() {
    if (PdfState.isOneHalfSpacing) return 15;
    return 12;
  }

  /**
   * Minimum height of any line; getLineHeight starts from it.
   */
  private float singleSpacing() {
    return 12;
  }

  /**
   * Greedy fill: with textWidth 100 and items of width 60, 30 and 20, each followed by whitespace,
   * the line grows to 60, then 60+4+30 = 94, and 94+4+20 = 118 overflows, so 20 starts a new line.
   */
  public Lines getBlockHeight(List<DisplayItem> items) {
    Lines lines = new Lines();
    Line currentLine = new Line();
    float currentLineWidth = 0;
    DisplayItem last = null;
    for (DisplayItem displayItem : items) {
      float width = getWidth(displayItem);
      float height = getHeight(displayItem);
      Paint paint = paintUtility.getPaint(displayItem);
      // The 4-unit gap is counted only when the previous item was followed by whitespace; an item
      // that opens a new line is charged its width alone.
      float spaceWidth = last != null && last.isNextWhitespace ? 4 : 0;
      if (currentLineWidth + spaceWidth + width > PdfState.textWidth) {
        lines.line.add(currentLine);
        currentLine = new Line();
        currentLine.words.add(new Word(displayItem, width, height, paint));
        currentLineWidth = width;
      } else {
        currentLine.words.add(new Word(displayItem, width, height, paint));
        spaceWidth = last != null && last.isNextWhitespace ? 4 : 0;
        currentLineWidth += spaceWidth + width;
      }
      last = displayItem;
    }
    // The last, partly filled line is always added, so an empty item list yields one empty line of
    // height 12.
    lines.line.add(currentLine);
    float height = 0;
    for (Line line : lines.line) {
      height += getLineHeight(line).full();
    }
    lines.height = height;
    return lines;
  }

  /**
   * Takes the tallest item rather than a sum; a fraction counts its top and bottom heights
   * stacked, so a frac with a 10-high top and a 12-high bottom gives 22.
   */
  public float getHeight(List<DisplayItem> items) {
    float height = 0;
    for (DisplayItem displayItem : items) {
      float h;
      if (displayItem.frac != null)
        h = getHeight(displayItem.frac.top) + getHeight(displayItem.frac.bottom);
      else if (displayItem.sqrt != null)
        h = getHeight(displayItem.sqrt.items);
      else
        h = getHeight(displayItem);
      if (h > height) height = h;
    }
    return height;
  }

  /**
   * Chooses the stored height by item type; a Graphic without an image, a Container with neither
   * sqrt nor frac, and any other type give 0.
   */
  public float getHeight(DisplayItem displayItem) {
    float height = 0;

    if (displayItem.type == DisplayItem.Type.Container) {
      if (displayItem.sqrt != null) height = displayItem.sqrt.height;
      else if (displayItem.frac != null) height = displayItem.frac.height;
    }

    if (displayItem.type == DisplayItem.Type.Text) height = displayItem.height;

    if (displayItem.type == DisplayItem.Type.Math) height = displayItem.math.height;

    if (displayItem.type == DisplayItem.Type.Graphic) {
      if (displayItem.image == null) return 0;
      height = displayItem.image.height;
    }

    if (displayItem.type == DisplayItem.Type.Tabular) {
      height = displayItem.table.height;
    }

    return height;
  }

  /**
   * Height is the tallest item but never below 12; below is the deepest math descent, and only
   * Math items add to it.
   */
  public LineHeightInfo getLineHeight(Line line) {
    float height = singleSpacing();
    float below = 0;
    for (Word word : line.words) {
      DisplayItem displayItem = word.displayItem;
      if (displayItem.type == DisplayItem.Type.Text && displayItem.height > height) {
        height = displayItem.height;
      } else if (displayItem.type == DisplayItem.Type.Math) {
        if (displayItem.math.height > height) {
          height = displayItem.math.height;
        }
        if (displayItem.math.below > below) {
          below = displayItem.math.below;
        }
      } else if (displayItem.type == DisplayItem.Type.Graphic) {
        // An image-less Graphic adds nothing to the line height.
        if (displayItem.image == null) continue;
        if (displayItem.image.height > height) {
          height = displayItem.image.height;
        }
      } else if (displayItem.type == DisplayItem.Type.Tabular) {
        if (displayItem.table.height > height) {
          height = displayItem.table.height;
        }
      }
    }
    return new LineHeightInfo(height, below);
  }

  public float getWidth(DisplayItem displayItem) {
    return getWidth(displayItem, false);
  }

  /**
   * The advance of one item: its width, plus the added space and 4 when whitespace follows. For an
   * item of width 20 and 30 added space, that gives 20+30+4 = 54. Containers and the last item of a
   * line get no spacing.
   */
  public float getWidth(DisplayItem displayItem, float addedSpacePerWhiteSpace, boolean isLast) {
    float width = getWidth(displayItem);
    if (displayItem.type == DisplayItem.Type.Container) return width;
    if (displayItem.isNextWhitespace && !isLast)
      width += addedSpacePerWhiteSpace + 4;
    return width;
  }

  /**
   * Adds the wider of the superscript and subscript widths, not both; base 20 with super 6 and sub
   * 8 gives 28, or 20 when ignoreScripts is true.
   */
  public float getWidth(DisplayItem displayItem, boolean ignoreScripts) {
    float width = 0;

    if (displayItem.type == DisplayItem.Type.Container) {
      if (displayItem.sqrt != null)
        width = displayItem.sqrt.width;
      else if (displayItem.frac != null)
        width = displayItem.frac.width;
    }

    if (displayItem.type == DisplayItem.Type.Text) {
      width = displayItem.width;
    }

    if (displayItem.type == DisplayItem.Type.Math) {
      width = displayItem.math.width;
    }

    if (displayItem.type == DisplayItem.Type.Graphic) {
      if (displayItem.image == null) return 0;
      width = displayItem.image.width;
    }

    if (displayItem.type == DisplayItem.Type.Tabular) {
      width = displayItem.table.width;
    }

    if (ignoreScripts) return width;
    float scriptWidth = 0;
    if (displayItem.superWidth > displayItem.subWidth)
      scriptWidth = displayItem.superWidth;
    else
      scriptWidth = displayItem.subWidth;
    width += scriptWidth;
    return width;
  }

  /**
   * Sums each row's item widths, measuring nested fractions recursively, and returns the wider
   * row; scripts count but no whitespace gaps do.
   */
  public float getWidth(FracInfo fracInfo) {
    float topWidth = 0;
    for (DisplayItem item : fracInfo.top) {
      if (item.frac == null)
        topWidth += getWidth(item);
      else
        topWidth += getWidth(item.frac);
    }
    float bottomWidth = 0;
    for (DisplayItem item : fracInfo.bottom) {
      if (item.frac == null)
        bottomWidth += getWidth(item);
      else
        bottomWidth += getWidth(item.frac);
    }
    return Math.max(topWidth, bottomWidth);
  }

}
