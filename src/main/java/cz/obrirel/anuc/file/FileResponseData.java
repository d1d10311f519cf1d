/*
 * Result of a file download: the absolute path the body was written to and the number of bytes
 * copied into it.
 */
package cz.obrirel.anuc.file;

import cz.obrirel.anuc.ResponseData;

public class FileResponseData extends ResponseData {

    /**
     * Saved file path
     */
    public final String filePath;

    /**
     * Size of downloaded file
     */
    public final long fileSize;

    public FileResponseData(String filePath, long fileSize) {
        super();
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

}
