package es.selritia.speedmdt;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "es.selritia.speedmdt.asgdriver";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "asgdriver";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "3.1.6";
    public static final String CLIENTE = "ASGDRIVER";
}
