/*
 * FileFilter that accepts a File when its lower-cased name ends with any suffix in
 * okFileExtensions, a fixed list drawn from Constant; every other file is rejected.
 */
package dorberix.verbtexpro.common.filefilter;

import java.io.File;
import java.io.FileFilter;

import dorberix.verbtexpro.common.utility.Constant;

public class ResourceFileFilter implements FileFilter {

    public static final String[] okFileExtensions = {Constant.SUFFIX_PNG, Constant.SUFFIX_JPG, Constant.SUFFIX_BST,
            Constant.SUFFIX_STY, Constant.SUFFIX_CLS, Constant.SUFFIX_CLO, Constant.SUFFIX_PDF, Constant.SUFFIX_DEF,
            Constant.SUFFIX_TXT, Constant.SUFFIX_PDF_T, Constant.SUFFIX_PDF_TEX, Constant.SUFFIX_TTF, Constant.SUFFIX_OTF,
            Constant.SUFFIX_IST};

    @Override
    public boolean accept(File file) {
        for (String extension : okFileExtensions) {
            // Matching looks at the name only, so a directory whose name ends with a listed suffix
            // also passes.
            if (file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
