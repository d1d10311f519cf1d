/*
 * Exposes log messages through a LiveData backed by a text file that holds one "time;message" line
 * per entry. Loading parses the file into LogMessage objects. clear deletes the file and publishes
 * an empty list.
 */
package cz.dalretra.pubtran.utils;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Logger {

    private static final int LIMIT = 500;

    private static File logFile;
    private static MutableLiveData<List<LogMessage>> messagesLiveData;

    /**
     * Returns the shared LiveData itself, so observers also see the list set by clear.
     */
    public static MutableLiveData<List<LogMessage>> getMessages() {
        return messagesLiveData;
    }

    /**
     * A missing file yields an empty list; a read error is rethrown as an unchecked exception.
     */
    private static List<LogMessage> loadMessages() {
        if (logFile.exists()) {
            try {
                return loadMessages1();
            } catch (IOException e) {
                throw new RuntimeException();
            }
        }
        else {
            return new ArrayList<>();
        }
    }

    private static List<LogMessage> loadMessages1() throws IOException {
        List<LogMessage> list = new ArrayList<>();

        List<String> lines = FileUtils.readLines(logFile, StandardCharsets.UTF_8);
        for (String line : lines) {
            // Splits at the first semicolon only, so the message may itself contain semicolons.
            // For example, "1500;a;b" gives time 1500 and message "a;b". A line with no semicolon
            // makes indexOf return -1, and substring then throws.
            int firstSemicolon = line.indexOf(";");
            long time = Long.parseLong(line.substring(0, firstSemicolon));
            String message = line.substring(firstSemicolon + 1, line.length());
            list.add(new LogMessage(time, message));
        }

        return list;
    }

    public static void init(File logFile1) {}

    public static void log(String message, Object... args) {}

    /**
     * Deletes the file before resetting the LiveData; setValue must run on the main thread.
     */
    public static void clear() {
        logFile.delete();
        messagesLiveData.setValue(new ArrayList<>());
    }

    private static void trim() {
        try {
            List<String> lines = FileUtils.readLines(logFile, StandardCharsets.UTF_8);
            int numMessagesToKeep = Math.min(lines.size(), Math.round(LIMIT * 0.75f));
            List<String> messagesToKeep = lines.subList(lines.size() - numMessagesToKeep, lines.size());
            FileUtils.writeLines(logFile, messagesToKeep);
            messagesLiveData.setValue(loadMessages());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One log entry: the time parsed from the line's prefix and the text after the first
     * semicolon.
     */
    public static class LogMessage {
        public long time;
        public String message;
        public LogMessage(long time, String message) {
            this.time = time;
            this.message = message;
        }
    }

}
