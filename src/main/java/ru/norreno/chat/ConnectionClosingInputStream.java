/*
 * Wraps an input stream so that closing it also disconnects the HTTP connection it came from, with
 * the disconnect running even if closing the stream throws.
 */
package ru.norreno.chat;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class ConnectionClosingInputStream extends FilterInputStream{
public final HttpURLConnection connection;
public ConnectionClosingInputStream(InputStream stream,HttpURLConnection connection){super(stream);this.connection=connection;}
@Override
public void close()throws IOException{try{super.close();}finally{connection.disconnect();}}
}
