package cz.telsavan.storage;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class ApplicationStorage {

    public enum StorageMode {
        SM_Internal,
        SM_External,
        SM_InternalCache,
        SM_ExternalCache,
        SM_Own
    }

    public enum SizeUnit {
        SU_B,
        SU_kB,
        SU_MB,
        SU_GB
    }

    /**
     * 102400 bytes per read and write. This is also the step size of listener progress reports.
     */
    private static final int FILE_BUFFER_SIZE = 100 * 1024;    // file buffer in Bytes

    public static final String LOGTAG = "ApplicationStorage";

    private Context mContext;
    private File mStorageFile;
    private StorageMode mStorageMode = StorageMode.SM_External;
    private String mRootDirectory;

    /**
     * Storage which points to the root directory of the application in specified
     * mode.
     * @param context
     * @param mode
     */
    public ApplicationStorage(Context context, StorageMode mode)
    {
        mContext = context;
        mStorageMode = mode;
        // External modes can yield null when shared storage is unavailable. The other methods
        // assume a non-null directory, so callers check isAvailable first.
        mStorageFile = getStorage();
    }

    /**
     * Storage which points to the given root directory. The directory is created
     * if it doesn't exist.
     * @param context
     * @param rootDir
     */
    public ApplicationStorage(Context context, String rootDir)
    {
        mContext = context;
        mStorageMode = StorageMode.SM_Own;
        mRootDirectory = rootDir;
        mStorageFile = getStorage();
        // Missing parent directories are created too. The result of mkdirs is not checked.
        mStorageFile.mkdirs();
    }



    /**
     * Storage which points to the external files of the application.
     * @param context
     */
    public ApplicationStorage(Context context)
    {
        this(context, StorageMode.SM_External);
    }

    /**
     * Gets the file as a object with respect to the current mode of this storage.
     * @return
     */
    private File getStorage()
    {
        File directory = null;
        switch (mStorageMode)
        {
            case SM_External:
                directory = mContext.getExternalFilesDir(null);
                break;
            case SM_ExternalCache:
                directory = mContext.getExternalCacheDir();
                break;
            case SM_Internal:
                directory = mContext.getFilesDir();
                break;
            case SM_InternalCache:
                directory = mContext.getCacheDir();
                break;
            case SM_Own:
                directory = new File(mRootDirectory);
                break;
        }

        return directory;
    }

    /**
     * Get the path of the current storage directory.
     * @return
     */
    public String getStoragePath()
    {
        return mStorageFile.getAbsolutePath();
    }

    /**
     * Gets total size of the storage.
     * @return Total size in Bytes of the storage. Returns 0L if storage is not mounted.
     */
    public long getTotalSpace()
    {
        return mStorageFile.getTotalSpace();
    }

    /**
     * Gets all free space from the storage.
     * @return All free bytes on the storage. Returns 0L if the storage is not mounted.
     */
    public long getFreeSpace()
    {
        // Usable space counts only bytes this app may actually write. That can be less than
        // File.getFreeSpace.
        return mStorageFile.getUsableSpace();
    }

    /**
     * Can we wrire to the storage.
     * @return True of can, False otherwise.
     */
    public boolean isWritable()
    {
        return mStorageFile.canWrite();
    }


    /**
     * Can we read from the storage.
     * @return True of can, False otherwise.
     */
    public boolean isReadable()
    {
        return mStorageFile.canRead();
    }

    /**
     * Indicates if the storage is available for use.
     * @return True if the storage is ready to use, false otherwise.
     */
    public boolean isAvailable()
    {
        // Only the null case is detected. Existence and permissions are checked by isReadable and
        // isWritable.
        return mStorageFile != null;
    }

    /**
     * Creates a directory in application directory.
     * @param directoryName Directory name.
     * @return Created directory or, if directory exists, returned directory. If directory name
     * points to a file, null is returned.
     */
    public File createDirectory(String directoryName)
    {
        // The result of mkdirs is ignored, so the File is returned even if creation failed.
        File outDirectory = new File(mStorageFile, directoryName);
        if (!outDirectory.exists())
            outDirectory.mkdirs();
        else if (outDirectory.isFile())
            return null;

        return outDirectory;
    }

    /**
     * Lists all files and directories in given directory (direct children of the given dir).
     * @param dirName Name of the directory.
     * @return Array of files and directories. If the given directory doesn't exists or points
     *          to a file return null.
     */
    public File[] listFiles(String dirName)
    {
        File inputDirectory = new File(mStorageFile, dirName);
        if (!inputDirectory.exists() || inputDirectory.isFile())
            return null;
        // listFiles can still return null on an I/O error.
        return inputDirectory.listFiles();
    }

    /**
     * Check if the storage contains a directory with given name.
     * @param directoryName A path to the directory.
     * @return True if a directory with given name exists in the storage, false otherwise.
     */
    public boolean hasDirectory(String directoryName)
    {
        File directory = new File(mStorageFile, directoryName);
        return directory.exists() && directory.isDirectory();
    }

    /**
     * Check if the storage contains a file with given name.
     * @param fileName A path to the file.
     * @return True if a file with given name exists in the storage, false otherwise.
     */
    public boolean hasFile(String fileName)
    {
        File file = new File(mStorageFile, fileName);
        return file.exists() && file.isFile();
    }

    /**
     * Gets a file directly from the storage. The file path is given relatively to the
     * storage object.
     * @param fileName A path to the file. This is a relative to the storage object.
     * @return A file with given name. If the path points to a directory or file is not found,
     * null is returned.
     */
    public File getFile(String fileName)
    {
        File file = new File(mStorageFile, fileName);
        if (file.exists() && file.isFile())
            return file;

        return null;
    }

    /**
     * Check whether a file with given path exists.
     * @param absolutePath An obsolute path from the root of the File System to the
     *                     desired file.
     * @return True if the path exists and points to a file, false otherwise.
     */
    public boolean filesExists(String absolutePath)
    {
        // The path is absolute, not relative to this storage.
        File file = new File(absolutePath);
        return file.exists() && file.isFile();
    }

    /**
     * Open Input stream on a file residing on the current storage.
     * @param fileName Relative path (to the storage) of the file.
     * @return Input stream on the file.
     */
    public FileInputStream openFileInputStream(String fileName)
    {
        FileInputStream stream = null;
        File file = new File(mStorageFile, fileName);

        try
        {
            // A failure is logged and null is returned instead of throwing. The caller owns and
            // must close the stream.
            stream = new FileInputStream(file);
        }
        catch (FileNotFoundException ex)
        {
            Log.e(LOGTAG, "Can't open file input stream: " + ex.toString());
        }

        return stream;
    }

    /**
     * Open Output stream on a file residing on the current storage.
     * @param fileName Relative path (to the storage) of the file.
     * @return Output stream on the file.
     */
    public FileOutputStream openFileOutputStream(String fileName)
    {
        FileOutputStream stream = null;
        File file = new File(mStorageFile, fileName);

        try
        {
            // An existing file is truncated. The parent directory must exist, otherwise null is
            // returned.
            stream = new FileOutputStream(file);
        }
        catch (FileNotFoundException ex)
        {
            Log.e(LOGTAG, "Can't open file input stream: " + ex.toString());
        }

        return stream;
    }

    /**
     * Writes File (identified by its name) into the storage from the input stream. The directory holding
     * the file has to exists. If the file already exists, it is overwritten.
     * @param fileName Name (and path) of the new file.
     * @param inputStream Input stream containing content for the file. The input stream isn't closed after
     *                    call, so it is reusable.
     * @return Number of written bytes to the stream or -1L on error.
     */
    public long writeFileStream(String fileName, InputStream inputStream)
    {
        return writeFileStreamAbs(new File(mStorageFile, fileName).getPath(), inputStream);
    }

    /**
     * Writes data to a file defined by absolute real path.
     * @param filePath Absolute path to the new file.
     * @param inputStream Input stream containing content for the file. The input stream isn't closed after
     *                    call, so it is reusable.
     * @return Number of written bytes to the stream or -1L on error.
     */
    public static long writeFileStreamAbs(String filePath, InputStream inputStream)
    {
        // The path is taken as given and not resolved against any storage root.
        File file = new File(filePath);

        try
        {
            long totalBuffer = 0;
            // The parent directory must already exist, because nothing is created here. The
            // existing file is truncated. inputStream is left open.
            FileOutputStream output = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[FILE_BUFFER_SIZE];
                int read;
                // Only read bytes are written, because the last chunk is usually partial. The total is
                // a long, so streams over 2 GiB count correctly.
                while((read = inputStream.read(buffer)) != -1)
                {
                    output.write(buffer, 0, read);
                    totalBuffer += read;
                }
            }
            finally
            {
                output.close();
            }

            return totalBuffer;
        }
        catch (IOException ex)
        {
            Log.w(LOGTAG,"Error when trying to write into file: " + ex.toString());
            return -1L;
        }
    }

    /**
     * Writes data to file. If the file exits, data are overwritten.
     * @param fileName Name (and path) of the new file.
     * @param data Data to write into the file.
     * @return True of success, False on error.
     */
    public boolean writeFile(String fileName, byte[] data)
    {
        // Parent directories are not created. Use the overload with dir for that.
        File file = new File(mStorageFile, fileName);
        try
        {
            FileOutputStream output = new FileOutputStream(file);
            try
            {
                output.write(data);
            }
            finally
            {
                output.close();
            }
            return true;
        }
        catch (IOException ex)
        {
            Log.w(LOGTAG, "Error when trying to write into file: " + ex.toString());
            return false;
        }

    }

    /**
     * Write a file onto the storage from input stream. If the directory doesn't exists, it is created.
     * If the file already exists, it is overwritten.
     * @param fileName Name of the new file.
     * @param dir Name of directory where to write the file.
     * @param inputStream Input stream from where the data are read.
     * @return Number of bytes transferred to the storage. -1 on error.
     */
    public long writeFileStream(String fileName, String dir, InputStream inputStream)
    {
        return writeFileStream(fileName, dir, inputStream, null);
    }

    /**
     * Writes a file to the storage from the given input stream.
     * @param fileName Name of the resulting file.
     * @param dir Name of directory where to write the file. If the directory doesn't exists, it is
     *            created.
     * @param inputStream Input stream with data to be written.
     * @return Number of bytes written or -1 if error occured.
     */
    public long writeFileStream(String fileName, String dir, InputStream inputStream, WriteFileListener listener)
    {
        // If dir names an existing file, createDirectory returns null and nothing is written.
        File fileDir = createDirectory(dir);
        if (fileDir == null)
            return -1L;
        File outputFile = new File(fileDir, fileName);

        try
        {
            long totalBytes = 0;
            OutputStream output = new FileOutputStream(outputFile);
            try
            {
                byte[] buffer = new byte[FILE_BUFFER_SIZE];
                int read;
                while((read = inputStream.read(buffer)) != -1)
                {
                    output.write(buffer, 0, read);
                    totalBytes += read;

                    // The listener receives the running total after every chunk, on the calling
                    // thread. For example, a 256000-byte stream reports 102400, 204800 and 256000.
                    if (listener != null)
                        listener.onFileDataWritten(outputFile.getAbsolutePath(), totalBytes);
                }
            }
            finally
            {
                output.close();
            }

            return totalBytes;
        }
        catch (IOException ex)
        {
            Log.w(LOGTAG,"Error when trying to write into file: " + ex.toString());
            return -1L;
        }
    }

    /**
     * Writes a file to the storage. Creates the directory if doesn't exists.
     * @param fileName Name of new file.
     * @param dir Full path (from application storage!) of the directory, where the file will be created.
     * @param data Data to be written to the file.
     * @return True for success, False otherwise.
     */
    public boolean writeFile(String fileName, String dir, byte[] data)
    {
        // Missing parent directories of dir are created, and an existing file is overwritten.
        File fileDir = createDirectory(dir);
        if (fileDir == null)
            return false;
        File outputFile = new File(fileDir, fileName);

        try
        {
            FileOutputStream output = new FileOutputStream(outputFile);
            try
            {
                output.write(data);
            }
            finally
            {
                output.close();
            }
            return true;
        }
        catch (IOException ex)
        {
            Log.w(LOGTAG, "Error when trying to write into file: " + ex.toString());
            return false;
        }

    }

    /**
     * Deletes the given file.
     * @param fileName Name of the file to delete.
     * @return True of file is deleted, False otherwise.
     */
    public boolean deleteFile(String fileName)
    {
        File file = new File(mStorageFile, fileName);
        // Works on files and on empty directories only.
        return file.delete();
    }

    /**
     * Deletes given file from given directory.
     * @param fileName Name of the file (or path to the file) to delete relatively to the
     *                 given directory.
     * @param dir Directory from where the file is deleted.
     * @return True if the file is deleted, False otherwise.
     */
    public boolean deleteFile(String fileName, String dir)
    {
        // The same resolution as new File(mStorageFile, dir), built from the absolute path.
        File directory = new File(getStoragePath(), dir);
        File file = new File(directory, fileName);
        return file.delete();
    }

    /**
     * Children have to go before their directory, so the directory itself is deleted last. Returns
     * false when the path is missing or is a file. Otherwise it returns true only if every child
     * and the directory were deleted.
     */
    private boolean deleteDirectoryImplementation(String dirName)
    {
        File directory = new File(dirName);

        boolean res = true;
        if (directory.exists() && !directory.isFile())
        {
            // A failed child deletion does not stop the loop. The remaining children are still
            // tried.
            for (File child : directory.listFiles())
                if (child.isFile())
                    res &= child.delete();
                else
                    res &= deleteDirectoryImplementation(child.getAbsolutePath());
        }
        else
            return false;

        // The non-short-circuit & means the directory delete is tried even after a child failed.
        // File.delete fails on a directory that still has content.
        res = res & directory.delete();
        return res;
    }

    /**
     * Reads the error stream of "rm -R" until the process closes it, so the call waits for the
     * command to finish. It returns false only on IOException. A non-zero exit or text on the
     * error stream still gives true.
     */
    private boolean deleteDirectoryByCmd(String dirName)
    {
        StringBuilder received = new StringBuilder();
            boolean res = true;
            Process process = null;
            try {
            // ProcessBuilder passes these arguments straight to the program without a shell, so
            // the path needs no quoting or escaping.
            String[] args = {"rm", "-R", dirName};
            process = new ProcessBuilder(args).start();
            InputStream inputStream = process.getErrorStream();

                byte[] buffer = new byte[1024];

                while (inputStream.read(buffer) != -1) {
                    received.append(new String(buffer));
                }

                inputStream.close();
            } catch (IOException e) {
                res = false;

                e.printStackTrace();
            } finally {
                if (process != null)
                    process.destroy();
            }

        // remove whatever the command left behind; the result of this doesn't change the returned value
        if (new File(dirName).list() != null)
            deleteDirectoryImplementation(dirName);

        return res;
    }

    /**
     * Deletes the desired directory from the storage with implied path.
     * @param directoryName Name of the directory, including its path relative to the storage.
     * @return True of the directory is deleted, False otherwise.
     */
    public boolean deleteDirectory(String directoryName)
    {
        // The command deletes first and the recursive Java walk removes whatever is left. The
        // result only says whether the process could be started and its error stream read, not
        // whether the directory is gone.
        return deleteDirectoryByCmd(new File(mStorageFile, directoryName).getAbsolutePath());
    }

    /**
     * Clears given directory. The difference between this and deleteDirectory is only in the
     * fact, that here the given directory isn't deleted, only its contents.
     * @param directoryName The name of the directory (and its path on the storage) whose content
     *                      to delete.
     * @return True if the given directory is empty, False otherwise.
     */
    public boolean clearDirectory(String directoryName)
    {
        boolean res = true;
        File directory = new File(mStorageFile, directoryName);
        if (directory.exists() && !directory.isFile())
        {
            // Files are deleted directly. Subdirectories go through the command-based deletion. An
            // existing empty directory gives true.
            for (File child : directory.listFiles())
            {
                if (child.isFile())
                    res &= child.delete();
                else res &= deleteDirectoryByCmd(child.getAbsolutePath());
            }
        }
        else
            return false;

        return res;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Each call queries the filesystem for permissions and space.
        sb.append(String.format("ApplicationStorage (\n\tmode = %s;\n\tpath = %s;\n", mStorageMode, getStoragePath()));
        sb.append(String.format("\treadable = %s; writable = %s;\n", isReadable(), isWritable()));
        sb.append(String.format("\ttotal space = %s;\n\tfree space = %s;\n)", sizeToString(getTotalSpace()), sizeToString(getFreeSpace())));
        return sb.toString();
    }

    public static String sizeToString(long sizeBytes)
    {
        // KiB values are truncated to whole numbers, while MiB and GiB get two decimals with the
        // locale's separator. For example, 1536 gives "1 kB", and 1572864 gives "1.50 MB" (or
        // "1,50 MB").
        if (sizeBytes >= 1024 * 1024 * 1024)
            return String.format(Locale.getDefault(), "%.2f GB", sizeBytes / (double)(1024*1024*1024));
        if (sizeBytes >= 1024 * 1024)
            return String.format(Locale.getDefault(), "%.2f MB", sizeBytes / (double)(1024*1024));
        if (sizeBytes >= 1024)
            return String.format(Locale.getDefault(), "%d kB", (int)(sizeBytes / 1024.0));

        return String.format(Locale.getDefault(), "%d B", (int)sizeBytes);
    }

    /**
     * Formats the given number of bytes in given units.
     * @param sizeBytes Number of bytes.
     * @param unit Units, in which to represent the number of bytes.
     * @return Number of bytes formatted using the desired units.
     */
    public static String sizeToString(long sizeBytes, SizeUnit unit)
    {
        // Always uses two decimals for kB, MB and GB. For example, 5000000 bytes in SU_MB gives
        // "4.77".
        if (unit == SizeUnit.SU_GB)
            return String.format(Locale.getDefault(), "%.2f", sizeBytes / (double)(1024*1024*1024));
        if (unit == SizeUnit.SU_MB)
            return String.format(Locale.getDefault(), "%.2f", sizeBytes / (double)(1024*1024));
        if (unit == SizeUnit.SU_kB)
            return String.format(Locale.getDefault(), "%.2f", sizeBytes / (double)1024);

        return String.format(Locale.getDefault(), "%d", (int)sizeBytes);
    }

    /**
     * Computes recommended size units for given number of bytes.
     * @param sizeBytes Number of Bytes to represent.
     * @return Units (SizeUnit) which is in suggested to represent given size.
     */
    public static SizeUnit getRecomandedSizeUnitRepresentation(long sizeBytes)
    {
        // These thresholds match sizeToString(long), so the unit picked here agrees with that
        // formatting. Zero and negative sizes give SU_B.
        if (sizeBytes >= 1024 * 1024 * 1024)
            return SizeUnit.SU_GB;
        if (sizeBytes >= 1024 * 1024)
            return SizeUnit.SU_MB;
        if (sizeBytes >= 1024)
            return SizeUnit.SU_kB;

        return SizeUnit.SU_B;
    }

    /**
     * Moves content of given directory to different path.
     * Note: If the target path doesn't exists, it is created. But its not wise to move a dir inside
     * the given dir, because it may cause recursion in the movement.
     * @param dirPath Relative path from the storage to the dir to move.
     * @param targetPath Target path, to which the contents are moved. Including source directory!
     * @param deleteEmpty True to delete empty files, False otherwise.
     * @return True on success, False otherwise. If at least one file fails to be deleted, the result
     *          is false.
     */
    public boolean moveDirectoryContent(String dirPath, String targetPath, boolean deleteEmpty)
    {
        File inputDirectory = new File(mStorageFile, dirPath);
        if (!inputDirectory.exists() || inputDirectory.isFile())
        {
            Log.w(LOGTAG, String.format(Locale.getDefault(), "Given path isn't direcotry, can't move (%s)",
                    inputDirectory.exists() ? inputDirectory.getAbsolutePath() : "null"));
            return false;
        }

        // targetPath names the directory that receives the children, not its parent. For example,
        // moving "a" to "b" puts "a/x.txt" at "b/x.txt". The source directory itself is kept.
        File targetDirectory = new File(mStorageFile, targetPath);
        targetDirectory.mkdirs();

        boolean result = true;
        // With a null listing nothing is moved and true is returned.
        File[] children = inputDirectory.listFiles();
        if (children != null)   // listFiles may return null
        {
            for (File file : children)
            {
                if (file.isFile())
                {
                    File targetFile = new File(targetDirectory, file.getName());
                    if (deleteEmpty && file.length() == 0)
                        result &= file.delete();
                    else result &= file.renameTo(targetFile);
                }
                else
                {
                    // Paths stay relative to the storage, joined with "/". The emptied source
                    // subdirectory is deleted only while result is still true. A failure in any
                    // earlier sibling therefore leaves it in place.
                    result &= moveDirectoryContent(dirPath + "/" + file.getName(), targetPath + "/" + file.getName(), deleteEmpty);
                    if (result)
                        file.delete();
                }
            }
        }

        return result;
    }

    /**
     * Moves file into different directory. The target directory have to exists to
     * success.
     * @param path Path of the file to move.
     * @param targetPath Path where to move the file. This includes a new name of the file!
     * @return True on success, False otherwise.
     */
    public boolean moveFile(String path, String targetPath)
    {
        File inputFile = new File(mStorageFile, path);
        if (!inputFile.exists())
            return false;

        // Both paths are relative to the storage, and the target includes the new file name.
        // File.renameTo returns false instead of throwing, for example when the target directory
        // is missing.
        return inputFile.renameTo(new File(mStorageFile, targetPath));
    }

    /**
     * Gets the size of the given file. If the file is directory, computes size of all files inside.
     * @param fileName Name of the file. Can be a directory!
     * @return Size in bytes.
     */
    public long getFileSize(String fileName)
    {
        File file = new File(mStorageFile, fileName);
        // A missing path gives 0, the same as an empty file or an empty directory.
        if (!file.exists())
            return 0;

        if (file.isFile())
            return file.length();

        return computeDirectorySize(file);
    }

    private long computeDirectorySize(File dir)
    {
        long size = 0L;
        File[] dirContents = dir.listFiles();
        // An unreadable directory counts as 0 bytes, and so do its contents.
        if (dirContents == null)
            return size;

        for (File f : dirContents)
        {
            if (f.isFile())
                size += f.length();
            else size += computeDirectorySize(f);
        }

        return size;
    }

    /**
     * Creates a nomedia (hidden file) in the storage root directory.
     */
    public void preventFromMediaScan()
    {
        // The ".nomedia" file tells the Android media scanner to skip this directory. An existing
        // file is left untouched.
        File nomedia = new File(mStorageFile, ".nomedia");
        if (!nomedia.exists())
        {
            try
            {
                nomedia.createNewFile();
            }
            catch (IOException ex)
            {
                Log.w(LOGTAG, "Can't create nomedia! " + ex);
            }
        }
    }

    //<editor-fold desc="Inner interfaces">
    public interface WriteFileListener
    {
        /**
         * This is notified when data in file is written.
         * @param filePath File to which write to be performed.
         * @param writtenBytes Total number of Bytes written to given file.
         */
        void onFileDataWritten(String filePath, long writtenBytes);
    }
    //</editor-fold>
}
