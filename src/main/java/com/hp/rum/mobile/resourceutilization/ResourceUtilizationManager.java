/*
 * Measures the app's battery drain and network traffic over one session and reports them, together
 * with the session length, as an RMResourceUtilizationMsg. init records the start time, the
 * battery level and the byte counters for the app's uid. handleBackground computes the duration
 * and the two differences, then sends the message through RUMMonitorServiceAPI. The single shared
 * instance holds the start values between those calls. The static PowerConnectionReceiver writes
 * to the same instance to turn battery measurement off when a charger appears. A measurement that
 * cannot be taken, or that does not apply, is reported as -1.
 */
package com.hp.rum.mobile.resourceutilization;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.BatteryManager;

import com.hp.rum.mobile.rmactions.RMResourceUtilizationMsg;
import com.hp.rum.mobile.rmservice.RUMMonitorServiceAPI;
import com.hp.rum.mobile.utils.RLog;

public class ResourceUtilizationManager {
    /**
     * Created eagerly and shared; PowerConnectionReceiver reaches the manager only through this
     * field.
     */
    private static ResourceUtilizationManager instance = new ResourceUtilizationManager();
    private int batteryPowerAtSessionStart;
    /**
     * Reset to true at each init and cleared by a charging start, a missing level, an exception or
     * the receiver; once cleared it stays false until the next init.
     */
    private boolean isBatteryMeasurementRelevant = true;
    private boolean isNetworkMeasurementRelevant = true;
    private long networkUsageAtSessionStart;
    private long sessionStartTime;
    /**
     * Drain in percent of the battery scale, or BATTERY_MEASUREMENT_NOT_RELEVANT.
     */
    private int totalBatteryUsage;
    private long sessionDuration = 0;
    private long totalNetworkUsageForSession;
    private final PowerConnectionReceiver powerConnectionReceiver = new PowerConnectionReceiver();

    public static final int BATTERY_MEASUREMENT_NOT_RELEVANT = -1;
    public static final int NETWORK_MEASUREMENT_NOT_RELEVANT = -1;



    public static ResourceUtilizationManager getInstance() {
        return instance;
    }

    /**
     * Must run before handleBackground; otherwise sessionStartTime is still 0 and the reported
     * duration equals the current epoch milliseconds.
     */
    public void init(Application app){
        RLog.log('d',"Starting resource utilization init");
        sessionStartTime = System.currentTimeMillis();
        initBattery(app);
        initNetwork(app);
    }

    private void initNetwork(Application app) {
        try {
            isNetworkMeasurementRelevant = true;
            networkUsageAtSessionStart = getCurrentNetworkUsage(app);
        } catch (Exception e) {
            isNetworkMeasurementRelevant = false;
            RLog.logErrorWithException("Error while getting network usage", e);
        }
    }

    /**
     * Adds received and transmitted bytes for the app's uid, for example 1,000 received plus 500
     * sent gives 1,500. Only the difference between two calls is used.
     */
    private long getCurrentNetworkUsage(Application app) throws PackageManager.NameNotFoundException {
        ApplicationInfo appInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        int appUid = appInfo.uid;
        return TrafficStats.getUidRxBytes(appUid) + TrafficStats.getUidTxBytes(appUid);
    }

    /**
     * Any exception here, including reading extras from a null sticky intent, leaves battery
     * measurement marked irrelevant.
     */
    private void initBattery(Application app) {
        try {
                isBatteryMeasurementRelevant = true;
                IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last battery
                // intent at once. The receiver also stays registered to catch a charger plugged in
                // later; each init registers the same one again.
                Intent batteryStatus = app.getApplicationContext().registerReceiver(powerConnectionReceiver, iFilter);
                  // A missing status defaults to -1, which counts as not charging.
                  int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
                    // When the device is charging or full at start, the method returns before
                    // batteryPowerAtSessionStart is written, so that field keeps its previous
                    // value.
                    if (isCharging) {
                        RLog.log('i',"device is plugged to charger, battery usage will not be measured");
                        isBatteryMeasurementRelevant = false;
                        return;
                    }
                    // EXTRA_LEVEL is a raw level on the EXTRA_SCALE range, not a percentage; the
                    // scale is read only at session end.
                    int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    if (batteryLevel == -1){
                        RLog.log('i',"Cannot extract battery level, measurement will be ignored");
                        isBatteryMeasurementRelevant = false;
                    }
                    else{
                        this.batteryPowerAtSessionStart = batteryLevel;
                        RLog.log('d', "current battery level: %s", batteryPowerAtSessionStart);
                    }
            } catch (Exception e) {
            isBatteryMeasurementRelevant = false;
            RLog.logErrorWithException("Error while getting battery usage", e);
        }

    }

    /**
     * Static, so it holds no manager reference and writes through instance. It can only switch
     * battery measurement off, so unplugging later in the session does not turn it back on.
     */
    public static class PowerConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            if (isCharging) {
                RLog.log('i', "device was plugged to charger, battery usage will not be measured");
                instance.isBatteryMeasurementRelevant = false;
            }
        }
    }

    /**
     * Duration is measured from the last init, so each init starts a new session window.
     */
    public void handleBackground(Application application) {
        this.sessionDuration = System.currentTimeMillis() - sessionStartTime;
        RLog.log('d',"In handleBackground, session duration: %s", sessionDuration);
        calculateNetworkUsage(application);
        calculateBatteryUsage(application);
        sendResourceUtilizationMessage();
    }

    private void sendResourceUtilizationMessage() {
        RMResourceUtilizationMsg resourceMsg = new RMResourceUtilizationMsg();
        resourceMsg.setNetworkUsage(totalNetworkUsageForSession);
        resourceMsg.setBatteryUsage(totalBatteryUsage);
        resourceMsg.setSessionDuration(sessionDuration);
        RUMMonitorServiceAPI.updateMsg(resourceMsg.getId(), resourceMsg);
        RLog.log('d',"Resource utilization Message:\n%s", resourceMsg.asString());
    }

    /**
     * Example: a start level of 80 and an end level of 65 on scale 100 gives (80 - 65) * 100 / 100
     * = 15. A start of 160 and an end of 130 on scale 200 also gives 15. Integer division drops
     * any fraction.
     */
    private void calculateBatteryUsage(Application application) {
        if (!isBatteryMeasurementRelevant){
            totalBatteryUsage = BATTERY_MEASUREMENT_NOT_RELEVANT;
        }
        else {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver only reads the sticky battery intent and registers nothing.
            Intent batteryStatus = application.getApplicationContext().registerReceiver(null, iFilter);
            int currentBatteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
               if (currentBatteryLevel == -1){
                    RLog.log('i',"Cannot extract battery level, measurement will be ignored");
                    totalBatteryUsage = BATTERY_MEASUREMENT_NOT_RELEVANT;
                    return;
                }
                // A missing scale is treated as 100, so the raw levels are then used as
                // percentages.
                int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                RLog.log('d',"battery level at session end: %s, total scale: %s", currentBatteryLevel,
                            batteryScale);
                totalBatteryUsage = ((this.batteryPowerAtSessionStart - currentBatteryLevel) * 100) / batteryScale;

        }
    }

    /**
     * Example: 1,500 bytes at init and 4,000 now gives 2,500 bytes for the session. A read failure
     * here reports -1, just as a failure at init does.
     */
    private void calculateNetworkUsage(Application application) {
        try {
            if (!isNetworkMeasurementRelevant){
                totalNetworkUsageForSession = NETWORK_MEASUREMENT_NOT_RELEVANT;
            }
            else {
                long currentNetworkUsage = getCurrentNetworkUsage(application);
                totalNetworkUsageForSession = currentNetworkUsage - networkUsageAtSessionStart;
            }
        } catch (Exception e) {
            totalNetworkUsageForSession = NETWORK_MEASUREMENT_NOT_RELEVANT;
            RLog.logErrorWithException("Error while getting network usage", e);
        }
    }


}
