/*
 * Reads total device memory in bytes from the first line of /proc/meminfo, and returns -1 if the
 * file cannot be read.
 */
package cz.obrirel.libmapy.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SystemUtils {
    public static long getTotalRAM() {

        String path = "/proc/meminfo";
        long totalRAM = -1;

        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader br = new BufferedReader(fileReader, 8192);

            String line = br.readLine();
            // The line holds a label, a number and a unit. The number is in kilobytes, so
            // multiplying it by 1024 gives bytes.
            String[] arrayOfString = line.split("\\s+");
            totalRAM = Long.valueOf(arrayOfString[1])*1024;  

            br.close();

        } catch (IOException e) {
            return -1;
        }
        return totalRAM;
    }
}
