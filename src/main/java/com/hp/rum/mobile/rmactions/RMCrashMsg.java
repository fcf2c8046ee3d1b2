/*
 * Holds one crash report as a set of string fields and moves it between three forms: an Android
 * Message whose data Bundle carries each field under a short key, a JSONObject built by toJson and
 * read by fromJson, and a JSON file in the app's private files directory. toFile writes the file
 * through toJson. fromFile parses that file, fills the fields through fromJson and then deletes
 * it, so a saved report is normally read back once. crashFileExists checks the same path without
 * reading it. Callers fill the fields through the setters before calling toMessage, toJson or
 * toFile.
 */
package com.hp.rum.mobile.rmactions;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.hp.rum.mobile.utils.RLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RMCrashMsg {
  /**
   * Used as the what code of the Message built by toMessage, so a receiver can tell a crash report
   * apart from other message types.
   */
  public static final int CRASH_MSG = 3;
  /**
   * One fixed file name means at most one saved report exists at a time; each toFile call replaces
   * the earlier one.
   */
  private static final String CRASH_FILE_NAME = "hp_rum_crash_data.json";

  /**
   * These short keys are shared by the Bundle and the JSON forms; renaming one stops data written
   * under the old key from being read back.
   */
  private static final String INFUSER_VER = "infuserver";
  private static final String APP_KEY = "rumappkey";
  private static final String SESSION_ID = "sesid";
  private static final String TIME = "time";
  private static final String SENT_TIME = "senttime";

  private static final String EXCEPTION_CLASS = "expcls";
  private static final String MESSAGE = "msg";
  private static final String STACK_TRACE = "stktrc";

  private static final String OS_NAME = "osname";
  private static final String OS_VER = "osver";
  private static final String VENDOR = "vendor";
  private static final String MODEL = "model";

  private static final String APP_VER_NAME = "appvername";
  private static final String NETWORK_TYPE = "nettype";
  private static final String CARRIER = "carrier";

  private String infuserVer;
  private String appKey;
  /**
   * Starts as an empty string rather than null, so toJson writes this key unless setSessionId was
   * given null, and fromJson, which requires the key, can read back a report built here.
   */
  private String sessionId = "";
  private String time;
  private String sentTime;

  private String exceptionClass;
  private String exceptionMessage;
  private String stackTrace;

  private String osName;
  private String osVersion;
  private String vendor;
  private String model;

  private String appVersionName;
  private String netType;
  private String carrier;


  public void setInfuserVer(String infuserVer) {
    this.infuserVer = infuserVer;
  }

  public void setAppKey(String appKey) {
    this.appKey = appKey;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public void setSentTime(String sentTime) {
    this.sentTime = sentTime;
  }

  public void setExceptionClass(String exceptionClass) {
    this.exceptionClass = exceptionClass;
  }

  public void setExceptionMessage(String exceptionMessage) {
    this.exceptionMessage = exceptionMessage;
  }

  public String getStackTrace() {
    return stackTrace;
  }

  public void setStackTrace(String stackTrace) {
    this.stackTrace = stackTrace;
  }

  public void setOsName(String osName) {
    this.osName = osName;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public void setAppVersionName(String appVersionName) {
    this.appVersionName = appVersionName;
  }

  public void setNetType(String netType) {
    this.netType = netType;
  }

  public void setCarrier(String carrier) {
    this.carrier = carrier;
  }

  public Message toMessage() {
    // The target handler is null and both int arguments are 0; the report's fields travel only in
    // the data Bundle.
    Message msg = Message.obtain(null, CRASH_MSG, 0, 0);
    Bundle bundle = new Bundle();

    bundle.putString(INFUSER_VER, this.infuserVer);
    bundle.putString(APP_KEY, this.appKey);
    bundle.putString(SESSION_ID, this.sessionId);
    bundle.putString(TIME, this.time);
    bundle.putString(SENT_TIME, this.sentTime);

    bundle.putString(EXCEPTION_CLASS, this.exceptionClass);
    bundle.putString(MESSAGE, this.exceptionMessage);
    bundle.putString(STACK_TRACE, this.stackTrace);

    bundle.putString(OS_NAME, this.osName);
    bundle.putString(OS_VER, this.osVersion);
    bundle.putString(VENDOR, this.vendor);
    bundle.putString(MODEL, this.model);

    bundle.putString(APP_VER_NAME, this.appVersionName);
    bundle.putString(NETWORK_TYPE, this.netType);
    bundle.putString(CARRIER, this.carrier);

    msg.setData(bundle);

    return msg;
  }

  /**
   * Bundle.getString gives null for a missing key, so any field absent from the message becomes
   * null, including the session id despite its empty-string start.
   */
  public void fromMessage(Message msg) {
    Bundle bundle = msg.getData();

    this.infuserVer = bundle.getString(INFUSER_VER);
    this.appKey = bundle.getString(APP_KEY);
    this.sessionId = bundle.getString(SESSION_ID);
    this.time = bundle.getString(TIME);
    this.sentTime = bundle.getString(SENT_TIME);

    this.exceptionClass = bundle.getString(EXCEPTION_CLASS);
    this.exceptionMessage = bundle.getString(MESSAGE);
    this.stackTrace = bundle.getString(STACK_TRACE);

    this.osName = bundle.getString(OS_NAME);
    this.osVersion = bundle.getString(OS_VER);
    this.vendor = bundle.getString(VENDOR);
    this.model = bundle.getString(MODEL);

    this.appVersionName = bundle.getString(APP_VER_NAME);
    this.netType = bundle.getString(NETWORK_TYPE);
    this.carrier = bundle.getString(CARRIER);
  }

  /**
   * Returns true only after the JSON text is written and the writer is closed; an IOException from
   * opening, writing or closing is logged and gives false. Because toJson logs and carries on
   * after a JSONException, the written text may hold only the fields put before that failure.
   */
  public boolean toFile(Context context) {
    File jsonFile = new File(context.getFilesDir(), CRASH_FILE_NAME);
    try {
      JSONObject jsonObject = toJson();
      RLog.log('d', "Saving Json to file:\n%s", jsonObject.toString());
      if (jsonObject != null) {
        // Removes any earlier report before writing; the writer also opens with append set to
        // false, so the file ends up holding only this report.
        if (jsonFile.exists()) {
          jsonFile.delete();
        }
        FileWriter textFileWriter = new FileWriter(jsonFile, false);
        BufferedWriter out = new BufferedWriter(textFileWriter);
        try {
          out.write(jsonObject.toString());
        } finally {
          out.close();
        }
        return true;
      } else {
        RLog.log('d', "Failed saving crash message to file due to failure to serialize message to Json format");
        return false;
      }
    } catch (IOException e) {
      RLog.logWithException('w', e, "Failed saving crash message to file '%s'", jsonFile);
    }
    return false;
  }

  /**
   * Returns true only when the file existed, parsed as JSON and fromJson succeeded; it returns
   * false when no file is present.
   */
  public boolean fromFile(Context context) {
    boolean fromJsonResult = false;
    File jsonFile = new File(context.getFilesDir(), CRASH_FILE_NAME);
    try {
      if (jsonFile.exists()) {
        BufferedReader br = new BufferedReader(new FileReader(jsonFile));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
          // JSONObject.toString escapes line breaks inside values, so each break re-added here
          // lies outside any string and does not change the parse.
          sb.append(line + "\n");
        }
        br.close();

        JSONObject jsonObject = new JSONObject(sb.toString());
        RLog.log('d', "Loaded Json from file:\n%s", jsonObject.toString());

        fromJsonResult =fromJson(jsonObject);
      }
      // Runs whether or not the file existed and even when fromJson returned false, so a report is
      // consumed by a single read. If reading or parsing throws, this step is skipped and the file
      // stays in place for the next call.
      jsonFile.delete();
    } catch (Exception e) {
      RLog.logWithException('w', e, "Failed loading crash message from file '%s'", jsonFile);
    }
    return fromJsonResult;
  }

  /**
   * Returns a new object on every call, never null; if a put throws, the fields after it are
   * missing and the partial object is still returned.
   */
  public JSONObject toJson () {
    JSONObject jsonObject = new JSONObject();
    try {
      // The org.json put drops the key when the value is null, so a field left null is absent;
      // fromJson reads it back as null.
      jsonObject.put(INFUSER_VER, this.infuserVer);
      jsonObject.put(APP_KEY, this.appKey);
      jsonObject.put(SESSION_ID, this.sessionId);
      jsonObject.put(TIME, this.time);
      jsonObject.put(SENT_TIME, this.sentTime);

      jsonObject.put(EXCEPTION_CLASS, this.exceptionClass);
      jsonObject.put(MESSAGE, this.exceptionMessage);
      jsonObject.put(STACK_TRACE, this.stackTrace);

      jsonObject.put(OS_NAME, this.osName);
      jsonObject.put(OS_VER, this.osVersion);
      jsonObject.put(VENDOR, this.vendor);
      jsonObject.put(MODEL, this.model);

      jsonObject.put(APP_VER_NAME, this.appVersionName);
      jsonObject.put(NETWORK_TYPE, this.netType);
      jsonObject.put(CARRIER, this.carrier);
    } catch (JSONException e) {
      RLog.logWithException('w', e, "Failed to serialize message to Json format");
    }
    return jsonObject;
  }

  protected boolean fromJson(JSONObject jsonObject) {
    // Fields that start as null read back as null when their key is absent. getString throws if
    // the session id, which starts as an empty string, is absent; fields assigned before it keep
    // their new values even though false is returned.
    boolean result = false;
    try {
      this.infuserVer = jsonObject.optString(INFUSER_VER, null);
      this.appKey = jsonObject.optString(APP_KEY, null);
      this.sessionId = jsonObject.getString(SESSION_ID);
      this.time = jsonObject.optString(TIME, null);
      this.sentTime = jsonObject.optString(SENT_TIME, null);

      this.exceptionClass = jsonObject.optString(EXCEPTION_CLASS, null);
      this.exceptionMessage = jsonObject.optString(MESSAGE, null);
      this.stackTrace = jsonObject.optString(STACK_TRACE, null);

      this.osName = jsonObject.optString(OS_NAME, null);
      this.osVersion = jsonObject.optString(OS_VER, null);
      this.vendor = jsonObject.optString(VENDOR, null);
      this.model = jsonObject.optString(MODEL, null);

      this.appVersionName = jsonObject.optString(APP_VER_NAME, null);
      this.netType = jsonObject.optString(NETWORK_TYPE, null);
      this.carrier = jsonObject.optString(CARRIER, null);
      result = true;
    } catch (JSONException e) {
      RLog.logWithException('w', e, "Failed to de-serialize message from Json format");
    }
    return result;
  }

  /**
   * Uses the same directory and name as toFile and fromFile, so it reports whether a saved crash
   * is waiting to be read.
   */
  public static boolean crashFileExists(Context context) {
    File jsonFile = new File(context.getFilesDir(), CRASH_FILE_NAME);
    return jsonFile.exists();
  }
}
