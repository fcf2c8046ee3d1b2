/*
 * Reports one network request through RUMMonitorServiceAPI as two updates under the same id 77:
 * the first carries the request fields, and the second carries the response fields and the ready
 * flag. The test then checks that the single NET row holds both parts, with the host masked as ***
 * and each query value masked as *.
 */
package com.hp.rum.mobile.rmservice;

import static org.junit.Assert.assertEquals;

import com.hp.rum.mobile.AgentRun;
import com.hp.rum.mobile.rmactions.IRMNetworkMsg;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A request reported in two parts reaches the stand-in's network section, its URL masked and cut. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMessageJobTest {

	@BeforeClass
	public static void settings() throws Exception {
		AgentRun.settings();
	}

	@Test
	public void requestArrivesInNetworkSection() throws Exception {
		AgentRun.start();
		// The path is "/device/" plus 100 'x' characters, so the masked URL is 130 characters
		// long. The expected value is cut to RMSettings.MAX_URL_LENGTH with substring, which
		// throws if that limit exceeds 130.
		String path = "/device/" + new String(new char[100]).replace('\0', 'x');
		IRMNetworkMsg request = RUMMonitorServiceAPI.newNetworkMessage();
		request.setClientMethod("GET");
		request.setDocumentLocationHref("http://10.200.0.2" + path + "?id=1234&name=switch");
		request.setRequestSize(321);
		request.setRequestTime(1000);
		RUMMonitorServiceAPI.updateNetworkMsg(77, request);
		IRMNetworkMsg response = RUMMonitorServiceAPI.newNetworkMessage();
		response.setResponseStart(1005);
		response.setResponseEnd(1009);
		response.setResponseSize(4567);
		response.setResponseCode(404);
		response.setReadyForSending(true);
		RUMMonitorServiceAPI.updateNetworkMsg(77, response);

		Map<String, String> row = AgentRun.await("NET", ";;GET;;");
		assertEquals(("http://***" + path + "?id=*&name=*").substring(0, RMSettings.MAX_URL_LENGTH), row.get("wn_ref"));
		assertEquals("321 4567 404 1000 1005 1009", row.get("cm_req_len") + " " + row.get("pg_len") + " "
				+ row.get("res_code") + " " + row.get("mobile_req_time") + " " + row.get("mobile_res_st") + " "
				+ row.get("mobile_res_end"));
	}
}
