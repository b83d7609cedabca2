package com.torbedex.salihine;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil
{
	/**
	 * True when an interface other than loopback is up.
	 */
	public static boolean isNetworkAvailable()
	{
		try {
			// The first interface that is up and not loopback ends the search. Being up says
			// nothing of reaching any host.
			for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if(networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch(SocketException e) {
			// interfaces that can't be read count as no network
		}
		return false;
	}
}
