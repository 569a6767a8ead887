/*
 * Maps the running JVM's os.name property onto one of five constants, each holding a short
 * platform name and a supported flag, and builds the per-user data folder path for that platform.
 * detect picks the constant, and getDataDirectory then resolves the folder under user.home.
 */
package com.dortarix.updater.A;

import java.io.File;

public enum OperatingSystem {

    WINDOWS("windows", true),
    LINUX("linux", true),
    MAC("osx", true),
    SOLARIS("solaris", true),
    UNKNOWN("-", false);

    private final String name;
    private final boolean supported;

    OperatingSystem(String name, boolean supported) {
        this.name = name;
        this.supported = supported;
    }

    public String getName() {
        return this.name;
    }

    public boolean isSupported() {
        return this.supported;
    }

    public static OperatingSystem detect() {

        // Lower-casing makes the substring checks case-insensitive, so "Windows 10" becomes
        // "windows 10" and matches "win".
        String detectedOS = System.getProperty("os.name").toLowerCase();
        if (detectedOS.indexOf("win") >= 0) {
            return WINDOWS;
        }
        // "nix" catches Unix-style names and "nux" catches Linux ones.
        if (detectedOS.indexOf("nix") >= 0 || detectedOS.indexOf("nux") >= 0) {
            return LINUX;
        }
        if (detectedOS.indexOf("mac") >= 0) {
            return MAC;
        }
        if (detectedOS.indexOf("sunos") >= 0) {
            return SOLARIS;
        }
        // Any unmatched name lands here, and UNKNOWN is the only constant whose supported flag is
        // false.
        return UNKNOWN;
    }

    public String getDataDirectory() {
        switch (this) {
            case WINDOWS:
                return System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Roaming" + File.separator
                        + ".pokemmo" + File.separator;
            case MAC:
                return System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator
                        + ".pokemmo" + File.separator;
            // Linux, Solaris and UNKNOWN all share this home-folder path, and every branch ends
            // with a separator so callers can append file names directly.
            default:
                return System.getProperty("user.home") + File.separator + ".pokemmo" + File.separator;
        }
    }

}
