/*
 * Gathers device CPU details into a map from each key to a list of words. It starts with the
 * supported ABIs from Build, then adds every "key: value" line of /proc/cpuinfo split into words.
 * Repeated keys, such as a per-core line that appears once per core, append to the same list
 * instead of replacing it.
 */
package cz.obrirel.libmapy.core.jni.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CpuInfo {

    public static final String CPU_INFO_ABI = "Abi";
    public static final String CPU_INFO_PROCESSOR = "Processor";
    public static final String CPU_INFO_HARDWARE = "Hardware";
    public static final String CPU_INFO_FEATURES = "Features";
    public static final String CPU_INFO_BOGOMIPS = "BogoMIPS";

    /**
     * Collects the supported ABIs and the key/value pairs from /proc/cpuinfo.
     */
    public static Map<String, List<String>> getCpuInfo() {
        HashMap<String, List<String>> cpuInfoMap = new HashMap<String, List<String>>();

        // From Lollipop on the full SUPPORTED_ABIS array is read; older releases only expose the
        // primary and secondary ABI fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cpuInfoMap.put(CPU_INFO_ABI, Arrays.asList(Build.SUPPORTED_ABIS));
        } else {
            cpuInfoMap.put(CPU_INFO_ABI, Arrays.asList(Build.CPU_ABI, Build.CPU_ABI2));
        }

        File file = new File("/proc/cpuinfo");
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));

                String line;
                while ((line = reader.readLine()) != null) {
                    String [] parts = line.split(":");
                    // Lines with no colon or with more than one are skipped. A line such as
                    // "Features :" with an empty value also splits into one part, because trailing
                    // empty strings are dropped, so it is skipped too.
                    if (parts.length == 2) {
                        String key = parts[0].trim();
                        String value = parts[1].trim();

                        List<String> valueList;
                        if (cpuInfoMap.containsKey(key)) {
                            valueList = cpuInfoMap.get(key);
                        } else {
                            valueList = new LinkedList<String>();
                            cpuInfoMap.put(key, valueList);
                        }

                        // The split is on single spaces, so "a  b" with two spaces adds an empty
                        // string between "a" and "b".
                        String [] subparts = value.split(" ");
                        for (String s : subparts) {
                            valueList.add(s);
                        }
                    }
                }

                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return cpuInfoMap;
    }
}
