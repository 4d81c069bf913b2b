/*
 * Equality and hashing use all three components, so equal routes hash alike, while toString prints
 * only the socket address.
 */
package net.jalvovia;

import java.net.InetSocketAddress;
import java.net.Proxy;

import util.Checks;

/**
 * A route to an origin server: the address, the proxy and the socket address used to reach it.
 */
public final class ProxyRoute  {
	public final Address address;

	public final Proxy proxy;

	public final InetSocketAddress socketAddress;

	public ProxyRoute(Address address, Proxy proxy, InetSocketAddress socketAddress) {
		this.address = address;
		this.proxy = proxy;
		this.socketAddress = socketAddress;
	}

	@Override
	public final boolean equals(Object other) {
		if (other instanceof ProxyRoute) {
			ProxyRoute route = (ProxyRoute) other;
			if (Checks.areEqual(route.address, address) && Checks.areEqual(route.proxy, proxy) && Checks.areEqual(route.socketAddress, socketAddress)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Computes ((527 + address) * 31 + proxy) * 31 + socketAddress with wrapping int
		// arithmetic, 527 being 17 * 31; hashes 1, 2 and 3 give 507473.
		return socketAddress.hashCode() + ((proxy.hashCode() + ((address.hashCode() + 527) * 31)) * 31);
	}

	@Override
	public final String toString() {
		return "Route{" + socketAddress + "}";
	}
}
