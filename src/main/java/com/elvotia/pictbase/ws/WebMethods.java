/*
 * Sends XML requests to a web service and returns the response stream. postXml and putXml pass
 * through verbXml with the matching method constant, getAnswer sends a GET with no body, and
 * delete turns failures into a false result. Each request uses a new MultipartPost. The static
 * getHttpClient builds an Apache client that uses the default system proxy and a connection
 * timeout.
 */
package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class WebMethods {
	private String lastUrlCall;

	public InputStream postXml(String url, String login, String password,
			String xmlData) throws WSException, IOException, URISyntaxException {
		// POST is handed to MultipartPost, while putXml passes PUT for the same url and
		// payload.
		return verbXml(url, login, password, xmlData, MultipartPost.METHOD_POST);
	}

	/**
	 * Each call builds a fresh MultipartPost, so no request state carries over from one call to
	 * the next.
	 */
	private InputStream verbXml(String url, String login, String password,
			String xmlData, int method) throws IOException, URISyntaxException {
		return new MultipartPost().send(url, login, password, xmlData, method);
	}

	private static void setCommonParams(ArrayList<PostParameter> params) {

	}

	private void addParam(ArrayList<PostParameter> params, String name,
			String value) {
		params.add(new PostParameter(name, value));
	}

	public InputStream putXml(String url, String login, String password,
			String xmlData) throws WSException, IOException, URISyntaxException {
		return verbXml(url, login, password, xmlData, MultipartPost.METHOD_PUT);
	}

	public InputStream getAnswer(String url, String login, String password)
			throws IOException, URISyntaxException {
		ArrayList<PostParameter> params = new ArrayList<PostParameter>();
		setCommonParams(params);
		params.add(new PostParameter("login", login));
		params.add(new PostParameter("password", password));
		// Sends no XML body (null) with the GET method.
		return new MultipartPost().send(url, login, password, null, MultipartPost.METHOD_GET);
	}

	/**
	 * IOException and URISyntaxException are caught, so false means the request failed or the url
	 * could not be parsed; true only means MultipartPost.delete returned without throwing.
	 */
	public boolean delete(String url, String login, String password) {
		try {
			new MultipartPost().delete(url, login, password);
			return true;
		} catch (IOException e) {
			return false;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Return DefaultHttpClient with proxy if needed
	 * 
	 * @throws URISyntaxException
	 */
	public static DefaultHttpClient getHttpClient(String url)
			throws URISyntaxException {
		DefaultHttpClient client = new DefaultHttpClient();
		ProxySelector defaultProxySelector = ProxySelector.getDefault();
		// new URI(url) throws URISyntaxException on a malformed url. With no proxy configured, the
		// default selector usually returns a single NO_PROXY entry of type DIRECT, which leaves
		// the client connecting directly.
		List<Proxy> proxyList = defaultProxySelector
				.select(new URI(url));
		if (proxyList.size() > 0) {
			Proxy proxy = proxyList.get(0);
			// Only the first proxy is checked, so a SOCKS or DIRECT first entry means no proxy is
			// set, even if a later entry is HTTP.
			if (proxy.type() == Proxy.Type.HTTP
					&& proxy.address() instanceof InetSocketAddress) {
				InetSocketAddress addr = (InetSocketAddress) proxy.address();
				HttpHost proxyHost = new HttpHost(addr.getHostName(),
						addr.getPort());
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						proxyHost);
			}
		}
		// The value is in milliseconds (30000 is 30 seconds) and limits only how long connecting
		// may take, not how long reading may take.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
		return client;
	}

}
