/*
 * Gathers per-session device and application facts for status reporting and holds counters of
 * messages dropped by traffic-rate limits. The constructor creates a random session ID, then calls
 * the overridable collectSessionProps. That method fills the app name, installer check, carrier,
 * version, network type and screen resolution. Only after this is the ActivityManager obtained.
 * Subclasses supply the output formats through getHeaders, toString and toDataFormat, reading the
 * protected fields filled here. Instances come from InfraFactory through getStatusCollector.
 */
package com.hp.rum.mobile.statuscollector;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.hp.rum.mobile.rmactions.IRMMessage;
import com.hp.rum.mobile.rmservice.InfraFactory;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public abstract class StatusCollector {
    public static final String TAG = RMSettings.LOG_TAG_PREFIX + ".StatusCollector";
    protected String mAppName;
    protected String mSessionID;
    StatusCollector statusCollector;

    /**
     * Any property that fails to collect keeps its "" default, so formatters never have to handle
     * these fields as null because of a collection failure.
     */
    protected String appVersion = "";
    protected String appVersionCode = "";
    protected String networkType = "";

    protected String carrierName = "";
    protected String screenResolution = "";
    protected Context appContext;
    protected ActivityManager mActivityManager = null;
    protected boolean isAppFromStore = false;
    protected IRMMessage additionalMessage = null;
    /**
     * Incremented by incDroppedActMessages and incDroppedNetMessages. Subclass formatters may read
     * these values and reset them.
     */
    protected long thrownActsDueToTrafficRate = 0;
    protected long thrownNetsDueToTrafficRate = 0;

    /**
     * Order matters: collectSessionProps runs before mActivityManager is set, so an override must
     * not use mActivityManager. In a subclass, the override also runs before that subclass's field
     * initializers.
     */
    public StatusCollector(Context applicationContext) {
        appContext = applicationContext;
        generateSessionID();
        collectSessionProps(applicationContext);
        mActivityManager = (ActivityManager) applicationContext
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static StatusCollector getStatusCollector(Context applicationContext) {
        return InfraFactory.getStatusCollector(applicationContext);
    }

    public void incDroppedNetMessages() {
        thrownNetsDueToTrafficRate++;
    }

    public void incDroppedActMessages() {
        thrownActsDueToTrafficRate++;
    }

    private void generateSessionID() {
        UUID id = UUID.randomUUID();
        // A 36-character UUID minus its four hyphens leaves 32 hex characters.
        mSessionID = id.toString().replaceAll("-", "");
    }

    public void setThrownActsDueToTrafficRate(
            long thrownActsDueToTrafficRate) {
        this.thrownActsDueToTrafficRate = thrownActsDueToTrafficRate;
    }

    public void setThrownNetsDueToTrafficRate(
            long thrownNetsDueToTrafficRate) {
        this.thrownNetsDueToTrafficRate = thrownNetsDueToTrafficRate;
    }

    /**
     * The outer catch makes any failure, such as a missing permission or a null service, skip all
     * remaining steps. The fields that come after the failing step then keep their defaults.
     */
    protected void collectSessionProps(Context applicationContext) {

        try {
            final String packageName = applicationContext.getPackageName();
            final PackageManager pm = applicationContext.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Falls back to "(unknown)" when the package lookup above failed and ai is null.
            mAppName = String.valueOf(ai != null ? pm
                    .getApplicationLabel(ai) : "(unknown)");
            String installer = pm
                    .getInstallerPackageName(packageName);
            // The app counts as coming from a store only when SystemHelpers.isValidString accepts
            // the installer package name.
            isAppFromStore = SystemHelpers.isValidString(installer);
            final TelephonyManager tm = (TelephonyManager) applicationContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = tm.getNetworkOperatorName();
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                appVersion = pi.versionName;
                appVersionCode = String.valueOf(pi.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                RLog.logTag('e', TAG, e.getLocalizedMessage());
            }
            calculateNetworkType(applicationContext, packageName, pm);
            updateScreenResolution(applicationContext);
        } catch (Exception e) { // protecting from missing permissions and the like
            RLog.logTagWithException('e',TAG,e,"Cannot collect device info");

        }
    }

    /**
     * Runs only when ACCESS_NETWORK_STATE is granted. When there is no active network, networkType
     * keeps its previous value, so a recalc leaves a stale entry rather than clearing it.
     */
    private void calculateNetworkType(Context applicationContext, final String packageName, final PackageManager pm) {
        if (hasPermission(packageName, pm,
                "android.permission.ACCESS_NETWORK_STATE")) {

            final ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                networkType = activeNetwork.getTypeName();

                // A null type name becomes "". For a mobile network, the type name is replaced by
                // the numeric subtype written as text.
                if (networkType == null) {
                    networkType = "";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // mobile networks are reported by their subtype code
                    networkType = String.valueOf(activeNetwork.getSubtype());
                }

            } else {
                RLog.logTag('i', TAG, "Cannot retrieve active network");
            }
        } else {
            RLog.logTag('i', TAG, "No permissions to check network state");
        }
    }

    /**
     * Refreshes only networkType. No other collected property changes.
     */
    public void recalcNetworkType(Context applicationContext) {
        final String packageName = applicationContext.getPackageName();
        final PackageManager pm = applicationContext.getPackageManager();
        calculateNetworkType(applicationContext, packageName, pm);
    }

    private void updateScreenResolution(Context applicationContext) {
        try {
            Display d = ((WindowManager) applicationContext
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            // getSize is used from HONEYCOMB_MR2 on, and older releases use getWidth and
            // getHeight. Both produce "widthxheight", for example "1080x1920". On any Throwable,
            // screenResolution keeps its previous value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point point = new Point();
                d.getSize(point);
                screenResolution = point.x + "x" + point.y;
            } else {
                screenResolution = d.getWidth() + "x" + d.getHeight();
            }
        } catch (Throwable e) {
            RLog.logTagWithException('w',TAG,e,"Failed to retrieve screen resolution");
        }

    }

    private boolean hasPermission(final String packageName,
                                  final PackageManager pm, String permission) {
        return (pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Upper-cases only the first character, so "wifi" becomes "Wifi" while "Wifi" is returned as
     * is. Null or empty input gives "".
     */
    protected String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (!Character.isUpperCase(first)) {
            return Character.toUpperCase(first) + s.substring(1);
        } else {
            return s;
        }
    }

    /**
     * A null list of processes is reported as 0.
     */
    public int getNumOfrunningApps() {
        List<ActivityManager.RunningAppProcessInfo> apps = mActivityManager
                .getRunningAppProcesses();
        return apps != null ? apps.size() : 0;
    }

    public String getSessionId() {
        return mSessionID;
    }

    /**
     * Returns the MD5 of ANDROID_ID as 32 lowercase hex characters, or "" if the device has no
     * ANDROID_ID or hashing or encoding is unavailable.
     */
    public static String getDeviceID(Context applicationContext) {
        String android_id = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id == null) {
            return "";
        }

        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            RLog.logTagWithException('e', TAG, e, "Failed");
            return "";
        }
        digest.reset();
        byte[] byteData;
        try {
            byteData = digest.digest(android_id.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            RLog.logTagWithException('e', TAG, e, "Failed");
            return "";
        }
        // hex-encode the digest, two digits per byte
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading "1". For
            // example, byte 0x0a gives 266, which is "10a", which becomes "0a". A negative byte
            // such as -1 is masked to 255 first, giving "ff".
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setAdditionalMessage(IRMMessage additionalMessage) {
        this.additionalMessage = additionalMessage;
    }

    /**
     * Human-readable, multi-line form of the collected data.
     */
    public abstract String toDataFormat();

    /**
     * Names the columns of toString. Each name must match the value at the same position.
     */
    public abstract String getHeaders();

    @Override
    public abstract String toString();
}
