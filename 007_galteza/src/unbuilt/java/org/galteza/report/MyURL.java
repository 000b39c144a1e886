/*
 * Keeps a URL as text and builds a java.net.URL only when resolving or opening it, caching the
 * result in javaUrl.
 */
package org.galteza.report;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.galteza.util.DataURLConnection;

/**
 * Holds a URL as a string; a real URL is only created when needed.
 */

final class MyURL {
	private final String url;
	private URL javaUrl;
	
	MyURL(String url) {
		this.url = url;
	}

	MyURL(URL url) {
		this.url = url.toString();
		this.javaUrl = url;
	}

	public String toString() {
		return url;
	}
	
	String getFragment() {
		int p = url.lastIndexOf("#");
		return p<0?null:url.substring(p+1);
	}
	
	String getScheme() {
		if (javaUrl != null)
			return javaUrl.getProtocol();
		// The scheme is the text before the first colon when the string starts with a letter. For
		// example, "a:b" gives "a", while ":x" or a string with no colon gives null.
		int p = url.indexOf(":");
		if (p > 0) {
			if (!Character.isLetter(url.charAt(0)))
				return null;
			return url.substring(0, p);
		} else {
			return null;
		}
	}
	
	private URL toJavaUrl() throws MalformedURLException {
		if (javaUrl==null)
			javaUrl = new URL(url);
		return javaUrl;
	}

	MyURL resolve(MyURL base) throws MalformedURLException {
		if (base==null)
			return this;
		String scheme1 = getScheme();
		String scheme2 = base.getScheme();
		// A URL whose own scheme differs from the base's is returned unchanged, while one with no
		// scheme is resolved against the base.
		if (scheme1!=null && !scheme1.equals(scheme2))
			return this;
		return new MyURL(new URL(base.toJavaUrl(), url));
	}
	
	URLConnection openConnection2() throws IOException {
		if (url.startsWith("data:"))
			return new DataURLConnection(url);
		if (url.startsWith("classpath:")) {
			// Strips the 10-character "classpath:" prefix and looks up the rest as a class
			// resource, raising IOException if it is missing.
			javaUrl = MyURL.class.getResource(url.substring(10));
			if (javaUrl==null)
				throw new IOException("No such resource "+url);
		}
		return toJavaUrl().openConnection();
	}
}
