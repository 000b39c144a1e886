/*
 * Keeps a URL as text and builds the java.net.URL only when resolution or a connection needs it.
 * resolve returns the receiver unchanged when there is no parent or the schemes differ; otherwise
 * it resolves the text against the parent's URL. openConnection serves data: text through
 * DataURLConnection and classpath: text through a class resource lookup before opening the URL.
 */
package org.galteza.report;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.galteza.util.DataURLConnection;

/**
 * A simple class containing a URL string and its associated URL
 * object, which is created when first needed.
 */
final class MyURL
{
    private final String text;
    private URL url;
    
    MyURL(String text)
    {
        this.text = text;
    }

    MyURL(URL url)
    {
        text = url.toString();
        this.url = url;
    }

    public String toString()
    {
        return text;
    }

    String getFragment()
    {
        // lastIndexOf makes "a#b#c" give "c"; text without '#' gives null.
        int p = text.lastIndexOf("#");
        return (p<0) ? null : text.substring(p+1);
    }
    String getScheme()
    {
        if (url != null)
            return url.getProtocol();
        else {
            // p>0 needs at least one character before the colon, so ":x" gives null.
            int p = text.indexOf(":");
            if (p > 0) {
                // Only the first character is checked to be a letter
                if (!Character.isLetter(text.charAt(0)))
                    return null;
                return text.substring(0,p);
            }
        }
        return null;
    }
    
    private URL toURL() throws MalformedURLException
    {
        if (url == null)
            url = new URL(text);
        return url;
    }
    
    MyURL resolve(MyURL parent) throws MalformedURLException
    {
        String ps = getScheme();
        // Text with no scheme is resolved against the parent, and so is text whose scheme matches
        // the parent's.
        if (parent == null || (ps != null && !ps.equals(parent.getScheme()))) {
            return this;
        } else
            return new MyURL(new URL(parent.toURL(), text));
    }

    URLConnection openConnection() throws IOException
    {
        if (text.startsWith("data:")) {
            return new DataURLConnection(text);
        } else if (text.startsWith("classpath:")) {
            // substring(10) drops "classpath:", so "classpath:/x.png" looks up "/x.png". The found
            // URL is stored for toURL to use.
            url = MyURL.class.getResource(text.substring(10));
            if (url == null)
                throw new IOException("No such resource "+text);
        }
        return toURL().openConnection();
    }

}
