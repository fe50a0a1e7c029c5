/*
 * Single abstract method, so a constructor reference such as CpcHttpConnection::new in Factories
 * implements it.
 */
package com.lanvino.common.mdm;

import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.IOException;
import java.net.URL;

/**
 * Opens the HTTP connections the app makes.
 */
public interface HttpClientFactory {

	CpcHttpConnection newHttpConnection(URL url) throws IOException;
}
