/*
 * Holds one shared instance of each factory for the whole process and hands out the same one on
 * every call.
 */
package com.lanvino.common.mdm;

import com.lanvino.common.mdm.nomdm.DefaultDBFactory;
import com.lanvino.common.mdm.nomdm.DefaultIOFactory;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

/**
 * The factories for files, databases and HTTP connections. With no device-management container
 * the app runs as an ordinary build, so these are the plain (nomdm) ones.
 */
public final class Factories {

	private static final IOFactory IO_FACTORY = new DefaultIOFactory();
	private static final DBFactory DB_FACTORY = new DefaultDBFactory();
	/**
	 * Constructor reference: each newHttpConnection call builds a new CpcHttpConnection for the
	 * URL.
	 */
	private static final HttpClientFactory HTTP_CLIENT_FACTORY = CpcHttpConnection::new;

	private Factories() {
	}

	public static IOFactory getIOFactory() {
		return IO_FACTORY;
	}

	public static DBFactory getDBFactory() {
		return DB_FACTORY;
	}

	public static HttpClientFactory getHttpClientFactory() {
		return HTTP_CLIENT_FACTORY;
	}
}
