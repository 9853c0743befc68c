/*
 * Turns figure environments and image references into display items. The static calculateImageInfo
 * finds an image file in a directory, decodes it and attaches an ImageInfo with a target width and
 * height to a display item. It takes those sizes from a comma-separated option string parsed by
 * getOptArg. processFigureBlock collects the items inside one figure block, registers its labels
 * under the current figure number and prefixes the first caption text with that number. The
 * per-instance counter imageNumber carries across blocks until reset sets it back to 1.
 */
package dorberix.verbnox.generator.figure;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.EnvUtility;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.parser.TextInfo;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.RefInfo;
import dorberix.verbnox.utility.Injector;
import dorberix.verbnox.utility.NumberUnit;
import dorberix.verbnox.utility.NumberUtility;
import dorberix.verbnox.utility.VerbnoxMessage;

public class ImageGenerator
{
    /**
     * Next figure number. Labels read it, and it rises by one only when a caption is numbered.
     */
    private int imageNumber = 1;

    /**
     * A value of -1 in width or height means "not given". When both are -1, the pixel size is
     * multiplied by scale, which counts as 1 when it is -1. When both are given, they are used as
     * is and scale is ignored. When only one is given, the other is derived from the bitmap's
     * aspect ratio.
     */
    private static ImageInfo calculateImageInfo(Bitmap bitmap, float width, float height, float scale)
    {
        float calcWidth;
        float calcHeight;

        if (width == -1 && height == -1)
        {
            if (scale == -1)
                scale = 1f;

            calcWidth = bitmap.getWidth() * scale;
            calcHeight = bitmap.getHeight() * scale;
        }
        else if (width != -1 && height != -1)
        {
            calcWidth = width;
            calcHeight = height;
        }
        else
        {
            int widthOrig = bitmap.getWidth();
            int heightOrig = bitmap.getHeight();

            // Keep the aspect ratio of the original image.
            if (width != -1)
            {
                // Example: a 400 by 200 bitmap with width 100 gives factor 4 and height 50. The
                // derived side is truncated to a whole number.
                float factor = widthOrig / width;
                calcWidth = width;
                calcHeight = (int)((float)heightOrig / factor);
            }
            else
            {
                float factor = heightOrig / height;
                calcWidth = (int)((float)widthOrig / factor);
                calcHeight = height;
            }
        }

        return new ImageInfo(bitmap, calcWidth, calcHeight);
    }

    /**
     * Fills item.image from the file named fileNameBase64 in dir, sized by the option string size.
     * If the file is missing or cannot be decoded, only a warning is logged and item is left
     * unchanged.
     */
    public static void calculateImageInfo(String fileNameBase64, File dir, String size, DisplayItem item)
    {
        float width = -1;
        float height = -1;
        float scale = -1;

        if (size != null && size.length() != 0)
        {
            PdfState.messages.add(new VerbnoxMessage("Image " + fileNameBase64 + " has optional arguments for size set: " + size + ".",
                    VerbnoxMessage.Level.Info, VerbnoxMessage.Location.ImageGenerator));

            try
            {
                // A parse error jumps to the catch below before any field is copied, so all three
                // sizes stay -1 and the original image size is used.
                OptArg optArg = getOptArg(size);

                if (optArg.height != null)
                    height = optArg.height.number;

                if (optArg.width != null)
                    width = optArg.width.number;

                // OptArg.scale defaults to 0, so 0 here means "not given". An explicit scale=0
                // therefore also keeps -1, which gives the original size.
                if (optArg.scale != 0)
                    scale = optArg.scale;
            }
            catch (Exception ex)
            {
                PdfState.messages.add(new VerbnoxMessage("Could not get optional arg: " + ex.getMessage() + ".",
                        VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.ImageGenerator));
            }
        }
        else
        {
            PdfState.messages.add(new VerbnoxMessage("Image " + fileNameBase64 + " has no optional arguments for size set. Take original size of image.",
                    VerbnoxMessage.Level.Info, VerbnoxMessage.Location.ImageGenerator));

        }

        // The name is tried as given, then with .png, .jpg and .jpeg appended, in that order; the
        // first existing file wins.
        File image = new File(dir.getAbsolutePath() + "/" + fileNameBase64);

        if (!image.exists())
        {
            image = new File(dir.getAbsolutePath() + "/" + fileNameBase64 + ".png");
            if (!image.exists())
            {
                image = new File(dir.getAbsolutePath() + "/" + fileNameBase64 + ".jpg");
                if (!image.exists())
                {
                    image = new File(dir.getAbsolutePath() + "/" + fileNameBase64 + ".jpeg");
                }
            }
        }

        if (!image.exists())
        {
            PdfState.messages.add(new VerbnoxMessage("Image " + fileNameBase64 + " not found.",
                    VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.ImageGenerator));
            return;
        }

        // decodeFile returns null when the file cannot be decoded as an image; the else branch
        // below handles that case.
        Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());

        if (bitmap != null)
        {
            ImageInfo imageInfo = calculateImageInfo(bitmap, width, height, scale);
            item.image = imageInfo;
        }
        else
        {
            PdfState.messages.add(new VerbnoxMessage("Image " + image.getName() + " could not be decoded.",
                    VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.ImageGenerator));
        }
    }

    /**
     * Splits the string on commas; each part must start with width, height or scale and split on
     * '=' into exactly two pieces, otherwise an Exception is thrown. Parts are not trimmed, so a
     * space after a comma makes that part unsupported. A repeated key overwrites the earlier
     * value, and a non-numeric scale throws from parseFloat.
     */
    private static OptArg getOptArg(String param) throws Exception
    {
        if (param == null)
        {
            return null;
        }

        OptArg optArg = new OptArg();

        String[] parts = param.split(",");

        for (String part : parts)
        {
            if (part.startsWith("width"))
            {
                String[] subParts = part.split("=");

                if (subParts.length != 2)
                {
                    throw new Exception("Invalid syntax: " + part + ".");
                }

                optArg.width = NumberUtility.getNumberUnit(subParts[1]);
            }
            else if (part.startsWith("height"))
            {
                String[] subParts = part.split("=");

                if (subParts.length != 2)
                {
                    throw new Exception("Invalid syntax: " + part + ".");
                }

                optArg.height = NumberUtility.getNumberUnit(subParts[1]);
            }
            else if (part.startsWith("scale"))
            {
                String[] subParts = part.split("=");

                if (subParts.length != 2)
                {
                    throw new Exception("Invalid syntax: " + part + ".");
                }

                optArg.scale = Float.parseFloat(subParts[1]);
            }
            else
            {
                throw new Exception("Not supported: " + part);
            }
        }

        return optArg;
    }

    /**
     * Consumes the tokens after the figure start at index up to the \end{figure}. It returns how
     * far past index it read, so the caller can skip those tokens. Only COMMAND tokens are handed
     * to ParseItemProcessor, which writes into a local list; all other tokens are stepped over.
     */
    public int processFigureBlock(List<ParseItem> items, int index, List<DisplayItem> displayItems, List<String> envs)
    {
        ParseItemProcessor parseItemProcessor = Injector.inject(ParseItemProcessor.class);

        List<DisplayItem> figureDisplayItems = new ArrayList<>();

        int offset = 1;

        while (index + offset < items.size())
        {
            ParseItem item = items.get(index + offset);

            if (item.type == TokenType.COMMAND)
            {
                TextInfo textInfo = ParseItemUtility.getText(items, index + offset, true);

                // getText reads the argument that follows the command. So \end of any other
                // environment goes to the processor instead of closing the figure.
                if (item.value.equals("\\end") && textInfo.text.equals("figure"))
                {
                    // Skips the environment name's argument tokens. Breaking here also bypasses
                    // the offset++ below.
                    offset += textInfo.argCount;
                    break;
                }
                else
                {
                    // The processor's result is added as further tokens consumed, and offset++
                    // below then steps past the command itself.
                    offset += parseItemProcessor.processParseItem(figureDisplayItems, items, index + offset, envs);
                }
            }

            offset++;
        }

        // Create references for all labels.
        for (int i = 0; i < figureDisplayItems.size(); i++)
        {
            DisplayItem figureDisplayItem = figureDisplayItems.get(i);
            if (figureDisplayItem.type == DisplayItem.Type.Label)
            {
                // Labels are handled before captions, so every label in this block maps to the
                // number its caption gets below, before the counter is increased.
                PdfState.referenceMap.put(
                        figureDisplayItem.value,
                        RefInfo.create(imageNumber));
            }
        }

        // Create numbers for all captions.
        boolean wasCaption = false;
        // Only the first non-graphic item after a CaptionStart format is numbered, and only once
        // per block. A second caption in the same figure keeps its text unchanged.
        boolean wasCaptionNumberSet = false;

        for (int i = 0; i < figureDisplayItems.size(); i++)
        {
            DisplayItem figureDisplayItem = figureDisplayItems.get(i);

            if (figureDisplayItem.type != DisplayItem.Type.Graphic)
            {
                if (figureDisplayItem.formatType == DisplayItem.FormatType.CaptionStart)
                {
                    wasCaption = true;
                }
                else if (wasCaption && !wasCaptionNumberSet)
                {
                    // With imageNumber 3 and caption text Results, the value becomes textFigure
                    // followed by " 3: Results", and the counter moves to 4.
                    figureDisplayItem.value = PdfState.textFigure + " " + imageNumber + ": " + figureDisplayItem.value;
                    imageNumber++;
                    wasCaptionNumberSet = true;
                }
            }
        }

        // The figure's items reach the caller's list only after numbering. The figure environment
        // is then left with that list.
        displayItems.addAll(figureDisplayItems);

        EnvUtility.leaveEnv("figure", envs, displayItems);

        return offset;
    }

    /**
     * After this call, labels and captions are numbered from 1 again.
     */
    public void reset()
    {
        imageNumber = 1;
    }

    /**
     * Parsed size options: width and height stay null and scale stays 0 when not given.
     */
    public static class OptArg
    {
        public float scale;
        public NumberUnit width;
        public NumberUnit height;
    }
}
