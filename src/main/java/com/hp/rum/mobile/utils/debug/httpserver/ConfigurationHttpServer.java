/*
 * Runs a NanoHTTPD server with debugging endpoints. POST requests can replace the logging
 * configuration, start a monkey test, or click or tap a screen element by id. GET requests return
 * tracking data, the current configuration or the screen layout. getInstance lazily creates one
 * instance per process, probing for a free port from a base that differs between the service
 * process and the application process. startServer then starts listening only when enabled, and
 * serve routes each request first by method and then by URI. Configuration parse errors and click
 * or tap failures are returned as the response text.
 */
package com.hp.rum.mobile.utils.debug.httpserver;

import com.google.gson.Gson;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.useractions.dataobjects.tracking.UserActionTrackingManager;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;
import com.hp.rum.mobile.utils.configuration.ConfigurationManager;
import com.hp.rum.mobile.utils.configuration.beans.RootConfigurationBean;
import com.hp.rum.mobile.utils.debug.NetworkHelpers;
import com.hp.rum.mobile.utils.debug.monkeytesting.MonkeyTestingManager;
import com.hp.rum.mobile.utils.screen.PrintAction;
import com.hp.rum.mobile.utils.screen.ScreenLayoutManager;

import fi.iki.elonen.NanoHTTPD;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationHttpServer extends NanoHTTPD
{

	/**
	 * Filled lazily by getInstance and returned on every later call.
	 */
	public static ConfigurationHttpServer instance = null;
	Gson gson = new Gson();
	/**
	 * Either "RUMEngine" or "Application"; used only in log messages.
	 */
	String process = ""; // is set according to static functions running inside the process

	public ConfigurationHttpServer(int port, String process)
	{
		super(port);
		this.process = process;

		RLog.log('i', "Created http server instance with port : %s (%s)", port, process);

	}

	public static ConfigurationHttpServer getInstance()
	{
		if (instance == null)
		{

			String currentProcess;
			int initialPort;
			// We must check for free port..but before that we must know which process we are in, we have split processes
			if (SystemHelpers.isHPRumServiceProcess())
			{
				// The offset of 1000 makes the two processes start probing from different ports,
				// so both can run a server at once.
				initialPort = RMSettings.CONFIGURATION_SERVER_PORT + 1000; // must be different from the default one
				currentProcess = "RUMEngine";
				RLog.log('d', "HPRumService process choosing port : " + initialPort);
			}
			else
			{
				initialPort = RMSettings.CONFIGURATION_SERVER_PORT;
				currentProcess = "Application";
				RLog.log('d', "Application process choosing port : " + initialPort);
			}

			boolean portFound = false;
			int currentTry = 1;
			// Each try binds a socket to the candidate port, and a bind failure moves on to the
			// next port; with a limit of 3 and base P, ports P, P+1 and P+2 are tried.
			while (portFound == false && currentTry <= RMSettings.CONFIGURATION_SERVER_PORT_SEARCH_MAX_RETRIES)
			{

				try
				{
					RLog.log('d', "Try %s , Checking if port : %s is used", currentTry, initialPort);
					// The socket only probes availability and is closed at once, freeing the port
					// for NanoHTTPD to bind in start().
					ServerSocket computerSocket = new ServerSocket(initialPort);
					computerSocket.close();
					portFound = true;
				}
				catch (Exception ex)
				{
					RLog.log('d', "exception : %s", ex.getMessage());
					RLog.log('d', "port : %s is used, switching to next port", initialPort);
					initialPort++;
				}
				currentTry++;
			}

			// Even when no free port was found, the instance is still created, on the port one
			// past the last one tried.
			if (portFound == false)
			{
				RLog.log('e', "Failed to find free port for http configuration server! initialization for http server will FAIL!");
			}
			else
			{
				RLog.log('d', "Port : %s is free, initializing %s http server instance on it", initialPort, currentProcess);
			}

			instance = new ConfigurationHttpServer(initialPort, currentProcess);
		}

		return instance;
	}

	public void startServer()
	{

		// When disabled, nothing is bound and no requests are served.
		if (SystemHelpers.enableHttpConfigServer() == false)
		{
			RLog.log('i', "Http configuration server disabled!");
		}
		else
		{
			try
			{
				RLog.log('i', "Starting configuration http server...");
				// NanoHTTPD's start binds the port and serves requests on its own thread; a bind
				// failure lands in the catch below.
				start();
				RLog.log('i', "Http configuration server started (%s)", process);

				printConnectionString();
			}
			catch (Exception ex)
			{
				RLog.logErrorWithException(String.format("Configuration Http server on port %s failed!", getListeningPort()), ex);
			}
		}

	}

	public Response serve(IHTTPSession session)
	{
		RLog.log('d', "Recieved request: method=%s uri=%s", session.getMethod(), session.getUri());

		Response result;
		// Methods other than POST and GET get a fixed greeting.
		switch (session.getMethod())
		{
			case POST:
				result = handlePost(session);
				break;

			case GET:
				result = handleGet(session);
				break;

			default:
				result = new Response("Hello from configuration web server! :)");

		}

		return result;

	}

	private RootConfigurationBean parseConfiguration(String body) throws Exception
	{
		RLog.log('d', "Setting configuration json: %s", body);

		// Gson maps the JSON fields onto the bean; malformed JSON throws, and handlePost reports
		// the error in the response.
		RootConfigurationBean configuration = gson.fromJson(body, RootConfigurationBean.class);
		return configuration;
	}

	private Response handlePost(IHTTPSession session)
	{
		Response result;
		switch (session.getUri())
		{
			case "/setLogConfig":

				RootConfigurationBean configuration = null;

				try
				{
					Map<String, String> files = new HashMap<String, String>();
					// parseBody stores the raw request body in the map under the "postData" key;
					// when it is missing or invalid, the check below rejects it.
					session.parseBody(files);
					String body = files.get("postData");

					if (SystemHelpers.isValidString(body) == false)
					{
						throw new Exception("Body in wrong format! body: " + body);
					}

					configuration = parseConfiguration(body);

					ConfigurationManager.getConfig().updateConfiguration(configuration);

				}
				catch (Exception ex)
				{
					// Breaking from inside the catch leaves the switch, so the success response
					// below is skipped.
					result = new Response("Configuration changed failed! reason : " + ex.getMessage());
					break;
				}

				// Echoes the parsed configuration back as JSON.
				String response = gson.toJson(configuration);
				result = new Response("Configuration changed successfully! new config + \n " + response);
				break;

			case "/startMonkeyTest":
				MonkeyTestingManager.getInstance().startTest();
				result = new Response("Started monkey test!");
				break;

			case "/performClick":

				// The id comes from the request parameters; a missing or non-numeric id makes
				// parseInt throw, and its message becomes the response.
				String clickValue = session.getParms().get("id");

				try
				{
					ScreenLayoutManager.getInstance().performClick(Integer.parseInt(clickValue));
				}
				catch (Exception ex)
				{
					result = new Response(ex.getMessage());
					break;
				}

				result = new Response("Performed click on element " + clickValue);
				break;

			case "/performTap":

				// Handled the same way as the id for /performClick: a bad id is reported in the
				// response text.
				String tapValue = session.getParms().get("id");

				try
				{

					ScreenLayoutManager.getInstance().performTap(Integer.parseInt(tapValue));

				}
				catch (Exception ex)
				{
					result = new Response(ex.getMessage());
					break;
				}

				result = new Response("Performed tap on element " + tapValue);
				break;

			default:
				result = getUriNotSupportedResponse(session);

		}
		return result;

	}

	private Response handleGet(IHTTPSession session)
	{
		Response result;

		switch (session.getUri())
		{

			case "/getFlows":

				String trackingDataJson = UserActionTrackingManager.getInstance().getUserActionsStoredTrackingData().toString();
				result = new Response(trackingDataJson);
				break;

			case "/getLogConfiguration":
				// Serializes the whole current configuration object, not just the logging part.
				String configurationJsonString = gson.toJson(ConfigurationManager.getConfig());
				result = new Response(configurationJsonString);
				break;

			case "/getScreenLayout":
				PrintAction printAction = new PrintAction();
				// The action is handed to the traversal, and its accumulated text is read only
				// after the traversal returns.
				ScreenLayoutManager.getInstance().traverseScreenLayout(printAction);
				result = new Response(printAction.getResult());

				break;

			default:
				result = getUriNotSupportedResponse(session);
				break;

		}

		return result;

	}

	private Response getUriNotSupportedResponse(IHTTPSession session)
	{
		return new Response(String.format("URI: %s is yet not implemented or not supported ", session.getUri()));
	}

	public void printConnectionString()
	{
		// Logs one address:port line per local IPv4 address, for reaching the server from another
		// machine.
		List<String> addresses = NetworkHelpers.getLocalIPv4Addresses();
		for (String address : addresses)
		{
			RLog.log('d', "You can connect to server on %s:%s", address, getListeningPort());
		}
	}

}
