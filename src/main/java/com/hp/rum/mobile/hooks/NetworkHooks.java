package com.hp.rum.mobile.hooks;

import java.util.List;
import java.util.Map;

/**
 * Helpers for measuring HTTP traffic made through HttpURLConnection.
 */
public class NetworkHooks {

	private static final String LINE_END = "\r\n";

	/**
	 * The header block as it goes over the wire: the status line first (the null key
	 * HttpURLConnection uses for it), then one "Name: value1,value2" line per header, each ended by
	 * CRLF. A null map gives "".
	 */
	public static String getHeaderStrings(Map<String, List<String>> headers) {
		StringBuilder result = new StringBuilder();
		if (headers == null) {
			return result.toString();
		}
		List<String> statusLine = headers.get(null);
		if (statusLine != null) {
			for (String line : statusLine) {
				result.append(line).append(LINE_END);
			}
		}
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (header.getKey() == null) {
				continue;
			}
			result.append(header.getKey()).append(": ");
			List<String> values = header.getValue();
			if (values != null) {
				boolean first = true;
				for (String value : values) {
					if (!first) {
						result.append(",");
					}
					result.append(value);
					first = false;
				}
			}
			result.append(LINE_END);
		}
		return result.toString();
	}
}
