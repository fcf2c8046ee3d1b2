package com.hp.rum.mobile.sensitivedata;

import android.util.Base64;

import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.utils.Compatibility;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SensitiveDataMgr {
    private static String mLogTag = RMSettings.LOG_TAG_PREFIX + ".SensitiveDataMgr";
    private static Map<Pattern, String> sensitiveData = null;
    private static List<Pattern> maskUrls = null;

    // Loads the serialized map of regex -> replacement from the Base64-encoded settings value
    static {
        if (RMSettings.SENSITIVE_DATA != null) {
            sensitiveData = new HashMap<Pattern, String>();
            byte[] data = null;
            try {
                try {
                    data = Base64.decode(RMSettings.SENSITIVE_DATA.getBytes(), Base64.DEFAULT);
                } catch (RuntimeException re) {
                    // When decoding throws a RuntimeException whose message contains "Stub!", the
                    // bytes come from Compatibility.decode() instead. Any other RuntimeException
                    // leaves data null.
                    if (re.getMessage().contains("Stub!")) {
                        RLog.log('e',
                                "THIS LOG MESSAGE SHOULD ONLY APPEAR IN UNIT TESTS");
                        data = Compatibility.decode();
                    } else {
                        RLog.logErrorWithException("Sensitive data decoding failed", re);
                    }
                }
                // A null data becomes an empty stream. The ObjectInputStream constructor then
                // throws EOFException, an IOException, which the catch below logs, so the map
                // stays empty.
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data != null ? data : new byte[0]));
                @SuppressWarnings("unchecked")
                Map<String, String> strSdMap = (Map<String, String>) ois.readObject();
                ois.close();
                for (Map.Entry<String, String> item : strSdMap.entrySet()) {
                    // An invalid regex throws PatternSyntaxException here. That is not one of the
                    // caught types, so it escapes the static initializer.
                    Pattern detect = Pattern.compile(item.getKey());
                    String replace = item.getValue();
                    RLog.logTag('d', mLogTag, "Adding sensitive data item: {%s}, {%s}", item.getKey(),
                            item.getValue());
                    sensitiveData.put(detect, replace);
                }
            } catch (ClassNotFoundException e) {
                RLog.logTagWithException('e', mLogTag, e, "Failed to deserialize sensitive data map!");
            } catch (IOException e) {
                RLog.logTagWithException('e', mLogTag, e, "Failed to deserialize sensitive data map!");
            }
        } else {
            RLog.logTag('d', mLogTag, "No sensitive data");
        }
    }

    /**
     * Returns "" when SystemHelpers.isValidString rejects the input. Otherwise each pattern is
     * applied to the result of the previous one. HashMap iteration order is unspecified, so
     * overlapping patterns may apply in any order.
     */
    public static String obfuscate(String instr) {
        if (!SystemHelpers.isValidString(instr)) {
            instr = "";
        } else if (sensitiveData != null && sensitiveData.size() != 0) {
            String res = instr;
            RLog.logTag('d', mLogTag, "Obfuscating input");
            for (Map.Entry<Pattern, String> item : sensitiveData.entrySet()) {
                // This diagnostic tests a whole-string match against the original input. The
                // replacement below uses find on the running result, so the logged flag can differ
                // from what is replaced.
                RLog.logTag('d', mLogTag, "Trying match on: %s match? %s", item.getKey().toString(), item.getKey().matcher(instr).matches());
                Matcher match = item.getKey().matcher(res);
                if (match.find()) {
                    // replaceAll resets the matcher and rewrites every occurrence, and "$n" in the
                    // replacement refers to groups. For example, the pattern \d{4} with "****"
                    // turns "pin 1234" into "pin ****".
                    String obfuscate = match.replaceAll(item.getValue());
                    RLog.logTag('d', mLogTag, "Input obfuscated by %s", item.getKey().toString());
                    res = obfuscate;
                }
            }
            instr = res;
        }
        return instr;
    }

}
