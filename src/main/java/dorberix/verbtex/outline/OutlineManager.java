/*
 * Builds outline trees for a project. createDocument picks the root: the first Tex document with a
 * line starting with TEX_DOCUMENT_CLASS. createOutline scans that root's lines, adding heading
 * nodes and following include and input lines into child file nodes; a shared processedFiles list
 * stops files from being expanded twice. fixLevels then assigns display levels relative to the
 * highest heading type found. createFileOutline instead returns a flat, name-sorted list of every
 * document.
 */
package dorberix.verbtex.outline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;

public class OutlineManager {

    private static final ILogger logger = LogManager.getLogger();
    private final ProjectBase currentProject;

    public OutlineManager(ProjectBase currentProject) {
        this.currentProject = currentProject;
    }

    private void createOutlineRecursive(OutlineElement root, List<String> processedFiles) {
        String filename = root.getFile();
        // processedFiles is shared across the whole recursion, so a file included twice, or
        // included in a cycle, is expanded only the first time; later includes still add a file
        // node, but it stays empty.
        if (processedFiles.contains(filename)) {
            logger.info(String.format("File '%s' already processed. Ignore it.", filename));
            return;
        }

        // The name is recorded before the lookup, so a file missing from the project is not looked
        // up again either.
        processedFiles.add(filename);

            Document document = this.currentProject.getDocumentByName(filename);
            if (document == null) {
                logger.warn(String.format("File '%s' is not found in project. Ignore it.", filename));
                return;
            }

        // ln is increased before use, so heading line numbers are 1-based.
        String[] lines = document.getText().split(Constant.CHARACTER_NEWLINE);
        int ln = 0;
        for (String line : lines) {
            line = line.trim();
            ln++;

            // Every heading is added directly under its file node, in order of appearance; nesting
            // between headings is shown only through the levels set later by fixLevels.
            if (isLineRelevant(line, Constant.TEX_PART))
                root.addChild(new OutlineElement(OutlineType.Part, root.getFile(), ln, extractOutlineText(line)));
            if (isLineRelevant(line, Constant.TEX_CHAPTER))
                root.addChild(new OutlineElement(OutlineType.Chapter, root.getFile(), ln, extractOutlineText(line)));
            if (isLineRelevant(line, Constant.TEX_SECTION))
                root.addChild(new OutlineElement(OutlineType.Section, root.getFile(), ln, extractOutlineText(line)));
            if (isLineRelevant(line, Constant.TEX_SUBSECTION))
                root.addChild(new OutlineElement(OutlineType.Subsection, root.getFile(), ln, extractOutlineText(line)));
            if (isLineRelevant(line, Constant.TEX_SUBSUBSECTION))
                root.addChild(new OutlineElement(OutlineType.Subsubsection, root.getFile(), ln, extractOutlineText(line)));
            if (isLineRelevant(line, Constant.TEX_PARAGRAPH))
                root.addChild(new OutlineElement(OutlineType.Paragraph, root.getFile(), ln, extractOutlineText(line)));
            if (isLineRelevant(line, Constant.TEX_SUBPARAGRAPH))
                root.addChild(new OutlineElement(OutlineType.Subparagraph, root.getFile(), ln, extractOutlineText(line)));

            // The file name is the text in the first pair of braces; a line without one gives null
            // and is skipped.
            if (isLineRelevant(line, Constant.TEX_INCLUDE) || isLineRelevant(line, Constant.TEX_INPUT))
            {
                String relativeFilename = extractOutlineText(line);
                if (relativeFilename == null) {
                    continue;
                }

                // We assume if the relative filename does not end with tex that we append .tex
                if (!relativeFilename.endsWith(Constant.DOCUMENT_TEX)) {
                    relativeFilename += Constant.DOCUMENT_TEX;
                }

                // Includes are matched by the name from getAbsoluteFileName; a missing one is
                // logged together with every available document name and then skipped.
                if (!this.currentProject.hasDocumentByName(getAbsoluteFileName(relativeFilename))) {
                    logger.warn("Could not find referenced file '" + getAbsoluteFileName(relativeFilename) + "'.");
                    logger.info("Available files are:");
                    for (Document d : this.currentProject.getDocuments()) {
                        logger.info(d.getName());
                    }
                    continue;
                }

                OutlineElement newElement = new OutlineElement(this.currentProject.getDocumentByName(getAbsoluteFileName(relativeFilename)));

                root.addChild(newElement);
                // Depth-first: the included file's headings fill in under its node before scanning
                // of this file resumes.
                createOutlineRecursive(newElement, processedFiles);
            }
        }
    }

    private void fixLevels(OutlineElement root)
    {
        // Starts at the deepest type (Subparagraph, 7) and moves up to the smallest value seen;
        // file nodes (None) are ignored. If the shallowest heading in the tree is a Section, the
        // top level becomes Section (3).
        OutlineType topOutlineLevel = OutlineType.Subparagraph;
        Stack<OutlineElement> stack = new Stack<>();
        for (OutlineElement child : root.getChildren()) {
            stack.push(child);
        }
        // Iterative walk over the whole tree; visiting order does not matter because it only
        // tracks a minimum.
        while (!stack.isEmpty()) {
            OutlineElement element = stack.pop();
            if (element.getType() != OutlineType.None && element.getType().getValue() < topOutlineLevel.getValue())
                topOutlineLevel = element.getType();
            for (OutlineElement child : element.getChildren()) {
                stack.push(child);
            }
        }
        logger.info(String.format("Top outline level: '%s'", topOutlineLevel));

        stack = new Stack<>();
        for (OutlineElement child : root.getChildren()) {
            stack.push(child);
        }
        while (!stack.isEmpty()) {
            OutlineElement element = stack.pop();
            // Each node's level depends only on its own type; with Section as the top level, a
            // Section gets 1, a Subsection 2 and a file node 1.
            element.setLevel(getLevel(element.getType(), topOutlineLevel));
            for (OutlineElement child : element.getChildren()) {
                stack.push(child);
            }
        }
    }

    /**
     * For local projects (id -1), the name is resolved against the project path into a canonical
     * absolute path. For other projects, only the last name part of the canonical file is kept, so
     * "chapters/intro.tex" becomes "intro.tex". Any exception, including a failed cast, leaves the
     * result null.
     */
    private String getAbsoluteFileName(String fileName) {
        String absoluteFilename = null;

        try {
            if (currentProject.getId() == -1) {
                LocalProject localProject = (LocalProject)this.currentProject;
                absoluteFilename = new File(localProject.getPath() + Constant.CHARACTER_SEPARATOR + fileName).getCanonicalPath();
            }
            else {
                absoluteFilename = new File(fileName).getCanonicalFile().getName();
            }
        }
        catch(Exception ex) {
        }

        return absoluteFilename;
    }

    /**
     * Returns only a root file node with no children; createOutline fills it. The first match in
     * getDocuments order wins, and null means no Tex document has such a line.
     */
    public OutlineElement createDocument()
    {
        Document mainDocument = null;

        for (Document document : this.currentProject.getDocuments()) {
            if ((document.getDocumentType() != DocumentType.Tex)) {
                continue;
            }

            String lines[] = document.getText().split(Constant.CHARACTER_NEWLINE);
            for (String line : lines) {
                if (line.trim().startsWith(Constant.TEX_DOCUMENT_CLASS)) {
                    mainDocument = document;
                    break;
                }
            }

            if (mainDocument != null)
                break;
        }

        if (mainDocument == null) {
            logger.warn(String.format("There is no valid main .tex document that contains '%s'.", Constant.TEX_DOCUMENT_CLASS));
            return null;
        }

        return new OutlineElement(mainDocument);
    }

    /**
     * Sorting uses String.compareTo, so it is case-sensitive. On an exception the failure is
     * logged and the documents added so far are returned, which may be none.
     */
    public List<OutlineElement> createFileOutline()
    {
        List<OutlineElement> fileOutline = new ArrayList<>();

        try {
            List<Document> documents = this.currentProject.getDocuments()
                    .stream()
                    .sorted((item1, item2) -> item1.getName().compareTo(item2.getName()))
                    .collect(Collectors.toList());

            for (Document document : documents) {
                fileOutline.add(new OutlineElement(document));
            }
        }
        catch (Exception ex) {
            logger.warn(ex, "Could not create outline.");
        }

        return fileOutline;
    }

    /**
     * Callers normally pass an empty processedFiles list; any names already in it are skipped. An
     * exception is logged, leaving the tree possibly partial and the levels unset.
     */
    public void createOutline(OutlineElement root, List<String> processedFiles)
    {
        try {
            createOutlineRecursive(root, processedFiles);
            fixLevels(root);
        }
        catch (Exception ex) {
            logger.warn(ex, "Could not create outline.");
        }
    }

    public String extractOutlineText(String line) {
        // The lookarounds capture the first run of non-closing-brace characters right after an
        // opening brace. For "x[Short]{Long}" this gives "Long", and nested braces cut it short:
        // "{A {b} c}" gives "A {b".
        String regex = "(?<=\\{)([^\\}]+)(?=\\})";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * A heading's level is its own type value plus one, minus the top type's value: a Section (3)
     * under a Chapter (2) top gives 4 - 2 = 2, and the top type itself always gets 1. None and any
     * other type also get 1.
     */
    public int getLevel(OutlineType type, OutlineType topLevelType) {
        if (type == OutlineType.Part)
            return 2 - topLevelType.getValue();
        if (type == OutlineType.Chapter)
            return 3 - topLevelType.getValue();
        if (type == OutlineType.Section)
            return 4 - topLevelType.getValue();
        if (type == OutlineType.Subsection)
            return 5 - topLevelType.getValue();
        if (type == OutlineType.Subsubsection)
            return 6 - topLevelType.getValue();
        if (type == OutlineType.Paragraph)
            return 7 - topLevelType.getValue();
        if (type == OutlineType.Subparagraph)
            return 8 - topLevelType.getValue();
        return 1;
    }

    /**
     * The line is trimmed and lowercased but relevantText is not, so only lowercase keys can
     * match. The key must be followed by a space, an opening brace or a star, so a longer command
     * that only starts with the key is not matched.
     */
    public boolean isLineRelevant(String line, String relevantText) {
        if (line == null)
            return false;

        line = line.trim().toLowerCase();
        return line.startsWith(relevantText + " ") || line.startsWith(relevantText + "{") || line.startsWith(relevantText + "*");
    }
}
