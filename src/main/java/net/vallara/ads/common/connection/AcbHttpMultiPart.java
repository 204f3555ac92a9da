/*
 * Describes one part of a multipart request body: either a plain name/value pair, or a file part
 * whose content comes from an InputStream or a File. Each constructor fills only the fields for
 * its kind, and isFilePart tells the reader which getters hold the content.
 */
package net.vallara.ads.common.connection;

import java.io.File;
import java.io.InputStream;

public class AcbHttpMultiPart {

    /**
     * Fields a constructor does not set keep these empty-string defaults, so a name/value part
     * reports an empty filename and content type rather than null.
     */
    private String name = "";
    private String value = "";
    private String filename = "";
    private String contentType = "";
    private InputStream inputStream = null;
    private File inputFile;

    /**
     * String Multipart
     */
    public AcbHttpMultiPart(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Stream Multipart
     */
    public AcbHttpMultiPart(String name, String filename, String contentType, InputStream inputStream) {
        this.name = name;
        this.filename = filename;
        this.contentType = contentType;
        this.inputStream = inputStream;
    }

    /**
     * File Multipart
     */
    public AcbHttpMultiPart(String name, String filename, File file) {
        // Delegates with a null content type, so getContentType returns null for parts built this
        // way.
        this(name, filename, null, file);
    }

    /**
     * File Multipart
     */
    public AcbHttpMultiPart(String name, String filename, String contentType, File file) {
        this.name = name;
        this.filename = filename;
        this.contentType = contentType;
        this.inputFile = file;
    }

    /**
     * Get Name field
     */
    public String getName() {
        return name;
    }

    /**
     * Get value (String Multipart)
     */
    public String getValue() {
        return value;
    }

    /**
     * Is multipart file part?
     */
    public boolean isFilePart() {
        // True for both stream and file parts; a name/value part leaves both fields null and
        // returns false.
        return (inputStream != null || inputFile != null);
    }

    /**
     * Filename for file uploading
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get inputstream for uploading stream
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Get file for uploading
     */
    public File getUploadFile() {
        return inputFile;
    }
}
