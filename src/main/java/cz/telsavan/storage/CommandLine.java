package cz.telsavan.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class for executing command line programs. Starts a new process with given
 * args array and returns what the process wrote to its standard output and error.
 */
class CommandLine {
    /**
     * Standard error is merged into standard output, and each chunk is also echoed to System.out.
     * On IOException the output collected so far is returned.
     */
    public static String execute(String... args)
    {
        String result="";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {

            InputStream reader = new ProcessBuilder(args).redirectErrorStream(true).start().getInputStream();
            int readByte;
            byte[] buffer = new byte[1024];
            while ((readByte = reader.read(buffer)) != -1) {
                System.out.println(new String(buffer, 0, readByte));
                bytes.write(buffer, 0, readByte);
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        result = bytes.toString();
        return result;
    }

}
