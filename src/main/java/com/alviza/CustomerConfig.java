package com.alviza;

public class CustomerConfig {
	/** The VPN config that VPNC delivers, written under CommonUtils.getConfigDir. */
	public static final String Config_File_Name = "alviza.ovpn";
}
