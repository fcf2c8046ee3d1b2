package org.snmp4j.version;

public class VersionInfo {

    /**
     * Version major.
     */
    public static final int MAJOR = 2;
    /**
     * Version minor.
     */
    public static final int MINOR = 3;
    /**
     * Update number.
     */
    public static final int UPDATE = 3;
    /**
     * Patch label if any.
     */
    public static final String PATCH = "";
    /*
     * Full version info.
     */
    public static final String VERSION = MAJOR + "." + MINOR + "." + UPDATE
            + PATCH;

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Holds constants only and is never instantiated.
     */
    private VersionInfo() {
    }
}
