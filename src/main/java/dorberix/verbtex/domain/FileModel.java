/*
 * Splits a project-relative file name into a folder part and a base name at its last separator,
 * and records the owning project and a type tag. All fields are final, so a FileModel never
 * changes after construction.
 */
package dorberix.verbtex.domain;

import dorberix.verbtex.common.utility.Constant;

public class FileModel {
    private final String folder;
    private final String name;
    private final String project;
    private final Type type;

    public FileModel(String name, String project, Type type) {

        this.type = type;

        // Only the last separator splits. For "a<sep>b<sep>c.tex" the folder is "a<sep>b" and the
        // name is "c.tex". A name without a separator leaves the folder null and keeps the whole
        // name.
        if (name.contains(Constant.CHARACTER_SEPARATOR)) {
            this.folder = name.substring(0, name.lastIndexOf(Constant.CHARACTER_SEPARATOR));
            name = name.substring(name.lastIndexOf(Constant.CHARACTER_SEPARATOR) + 1);
        } else {
            this.folder = null;
        }

        this.name = name;

        this.project = project;


    }

    public String getFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    public String getProject() {
        return project;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        meta,
        file,
        resource
    }
}
