package com.hp.rum.mobile.utils.configuration.beans;

import com.hp.rum.mobile.rmservice.RMSettings;

public class NetworkConfigurationBean {
	
	private String serverHost="";
	private int serverUdpPort = RMSettings.NETWORK_LOG_UDP_PORT;
	/**
	 * Constructor - takes the server host from RMSettings.CM_URL.
	 */
	public NetworkConfigurationBean() {
		String cmUrl=RMSettings.CM_URL;
		if(cmUrl!=null && cmUrl.length()!=0){
			int startHostIndex = cmUrl.indexOf("//")+2;
			int endHostIndex = cmUrl.indexOf(":",cmUrl.indexOf("//"));
			if(endHostIndex == -1){
				//look for the host last index -> first /..
				endHostIndex = cmUrl.indexOf("/",startHostIndex);
			}
			if(endHostIndex == -1){
				//no port and no path -> the host runs to the end
				endHostIndex = cmUrl.length();
			}
			cmUrl = cmUrl.substring(startHostIndex, endHostIndex);
		}
		serverHost = cmUrl;
	}

	public NetworkConfigurationBean(String serverHost, int serverUdpPort) {
		super();
		this.serverHost = serverHost;
		this.serverUdpPort = serverUdpPort;
	}
	
	/**
	 * Copies both fields from netConfig, which must not be null.
	 */
	public void updateConfig(NetworkConfigurationBean netConfig){
		this.serverHost = netConfig.serverHost;
		this.serverUdpPort = netConfig.serverUdpPort;
	}
	
	
	/**
	 * Gets the serverHost
	 *
	 * @return the serverHost
	 */
	public String getServerHost() {
		return serverHost;
	}
	/**
	 * Sets the serverHost
	 * 
	 * @param serverHost
	 *            the serverHost to set
	 */
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}
	/**
	 * Gets the serverUdpPort
	 *
	 * @return the serverUdpPort
	 */
	public int getServerUdpPort() {
		return serverUdpPort;
	}
	/**
	 * Sets the serverUdpPort
	 * 
	 * @param serverUdpPort
	 *            the serverUdpPort to set
	 */
	public void setServerUdpPort(int serverUdpPort) {
		this.serverUdpPort = serverUdpPort;
	}
	
	
}
