package com.veldaren.rocketl.customcontent.email;

import java.io.File;

/**
 * A file picked for an outgoing mail: the app-owned copy that is sent, the name it had where it
 * was picked, and its extension.
 */
public class Attachment {
    private String ogName;
    private File file;
    private String extension;

    public String getOgName() {
        return ogName;
    }

    public void setOgName(String ogName) {
        this.ogName = ogName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
