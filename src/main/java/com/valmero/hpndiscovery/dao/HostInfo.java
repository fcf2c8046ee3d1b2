/*
 * Plain serializable holder for one scanned address. DiscoveryFragment creates it with only the IP
 * set; its saveHosts later fills in isHpn, series and the discovery count before storing it and
 * passing it on.
 */
package com.valmero.hpndiscovery.dao;

import java.io.Serializable;

/**
 * One discovered host. It travels between screens inside Bundles under "DAO".
 */
public class HostInfo implements Serializable {

	/**
	 * Changing this value stops copies serialized under the old value from deserializing.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String ip;
	private String mac;
	private String name;
	private String desc;
	private String contact;
	private String location;
	private String upTime;
	/**
	 * saveHosts sets this to an empty string, not null, when isHpn is false or no model number is
	 * found.
	 */
	private String series;
	/**
	 * How many discoveries have found this host.
	 */
	private int timeDiscover;
	/**
	 * saveHosts sets this to true only when the description names both the vendor and a network
	 * product.
	 */
	private boolean isHpn;

	public void setId(String id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public int getTimeDiscover() {
		return timeDiscover;
	}

	public void setTimeDiscover(int timeDiscover) {
		this.timeDiscover = timeDiscover;
	}

	public boolean getIsHpn() {
		return isHpn;
	}

	public void setIsHpn(boolean isHpn) {
		this.isHpn = isHpn;
	}
}
