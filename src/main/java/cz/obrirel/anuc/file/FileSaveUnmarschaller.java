/*
 * Saves a response body to a file. unmarschallData creates the target directory if needed, copies
 * the input stream into the named file in 100 KiB chunks, and returns the absolute path and byte
 * count as FileResponseData. Failures are raised as FileSaveDataException, which carries the
 * directory and file name. checkHttpStatus accepts only status 200.
 */
package cz.obrirel.anuc.file;

import android.util.Log;

import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class FileSaveUnmarschaller extends AbstractDataUnmarschaller {

    private String mDirectory;

    private String mFileName;

    /**
     * @param directory Directory path where to save file
     * @param fileName  Name of file where to save data
     */
    public FileSaveUnmarschaller(String directory, String fileName) {
        super();
        this.mFileName = fileName;
        this.mDirectory = directory;
    }

    @Override
    public FileResponseData unmarschallData(InputStream inputStream, String contentType)
            throws AnucDataException {
        FileResponseData responseData = null;

        File directory = new File(this.mDirectory);
        // Missing parent directories are created too, and a failure to create them is reported
        // before any file is opened.
        if ((!directory.exists()) && (!directory.mkdirs())) {
            throw new FileSaveDataException(this.mDirectory, this.mFileName,
                    "Can't create directory " + this.mDirectory, null);
        }

        File saveFile = new File(directory, this.mFileName);
        long size = 0;
        FileOutputStream fileOut = null;
        try {
            // Opening the stream overwrites an existing file of the same name.
            fileOut = new FileOutputStream(saveFile);
            int bufferSize = 1024 * 100;
            int bytesRead = 0;
            // The loop stops at end of stream or once isCanceled reports true; a cancel keeps the
            // partial file and still returns its size.
            byte[] buffer = new byte[bufferSize];

            // read from the http input stream and copy the results to the file
            while (((bytesRead = inputStream.read(buffer)) != -1) && (!this.isCanceled())) {
                fileOut.write(buffer, 0, bytesRead);
                size += bytesRead;
            }

            // Closing here lets write errors surface as FileSaveDataException; the second close in
            // finally does nothing on a closed stream.
            fileOut.close();
        } catch (IOException ex) {
            Log.w("FileSaveUnmarschaller", ex.toString());
            throw new FileSaveDataException(this.mDirectory, this.mFileName, "Error saving file!",
                    ex);
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException closeEx) {
                    Log.w("FileSaveUnmarschaller", closeEx.toString());
                }
            }
        }

        // size counts only bytes written: reads of 102400, 102400 and 500 bytes give 205300.
        responseData = new FileResponseData(saveFile.getAbsolutePath(), size);

        return responseData;
    }

    @Override
    public boolean checkHttpStatus(int status, String contentType) {
        // Only 200 passes; 204 or 206 responses fail this check.
        return (status == HttpURLConnection.HTTP_OK);
    }

    /**
     * Exception that can occurs during saving data to file.
     */
    public static class FileSaveDataException extends AnucDataException {

        private static final long serialVersionUID = 1L;

        private String mFileName;

        private String mDirectory;

        public FileSaveDataException(String directory, String fileName, String detailMessage,
                                     Throwable throwable) {
            // Keeps the target directory and file name so callers can tell which save failed.
            super(detailMessage, throwable);
            this.mFileName = fileName;
            this.mDirectory = directory;
        }

        public String getDirectory() {
            return mDirectory;
        }

        public String getFileName() {
            return mFileName;
        }
    }

}
