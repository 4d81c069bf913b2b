/*
 * Holds HTTP client settings in public fields, which the constructor fills with defaults: a new
 * StoreScope, CallDispatcher and CookiePolicy, and empty interceptor lists. It also sets the
 * platform default SocketFactory and the shared specs, protocols, proxy selector and cache.
 * Redirects and connection-failure retry are on, and each timeout is 10000. Object fields are
 * final; flags, timeouts and retryCount are mutable.
 */
package net.jalvovia;

import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;

import common.StoreScope;
import cookie.CookiePolicy;
import dispatch.CallDispatcher;
import proxy.DefaultProxySelector;

public final class HttpClientConfig {

	public final StoreScope connectionPool;

	public final CallDispatcher dispatcher;

	public final ArrayList interceptors;

	public final ArrayList networkInterceptors;

	public final CookiePolicy cookieJar;

	public final CacheConfig cache;

	public boolean retryOnConnectionFailure;
	public final Authenticator authenticator;
	public boolean followRedirects;
	public boolean followSslRedirects;
	public final Authenticator proxyAuthenticator;

	public final SocketFactory socketFactory;

	public final List connectionSpecs;

	public final List protocols;

	public final DefaultProxySelector proxySelector;
	public final Authenticator fallbackAuthenticator;

	public int readTimeout;

	public int writeTimeout;

	public final Authenticator defaultAuthenticator;

	/**
	 * Not set in the constructor, so it starts at 0.
	 */
	public int retryCount;

	public int connectTimeout;

	public HttpClientConfig() {
		this.connectionPool = new StoreScope(7);
		this.dispatcher = new CallDispatcher(8);
		this.interceptors = new ArrayList<>();
		this.networkInterceptors = new ArrayList<>();
		this.cookieJar = new CookiePolicy(13);
		this.retryOnConnectionFailure = true;
		this.authenticator = Authenticator.PRIMARY;
		this.followRedirects = true;
		this.followSslRedirects = true;
		this.proxyAuthenticator = Authenticator.PROXY;
		this.fallbackAuthenticator = Authenticator.FALLBACK;
		// defaultAuthenticator is the same PRIMARY instance as authenticator.
		this.defaultAuthenticator = this.authenticator;
		SocketFactory socketFactory = SocketFactory.getDefault();
		this.socketFactory = socketFactory;
		// The HttpClient lists are assigned directly, unlike the interceptor lists, which are new
		// for each instance.
		this.connectionSpecs = HttpClient.DEFAULT_CONNECTION_SPECS;
		this.protocols = HttpClient.DEFAULT_PROTOCOLS;
		this.proxySelector = DefaultProxySelector.INSTANCE;
		this.cache = CacheConfig.DEFAULT;
		this.connectTimeout = 10000;
		this.readTimeout = 10000;
		this.writeTimeout = 10000;
	}
}
