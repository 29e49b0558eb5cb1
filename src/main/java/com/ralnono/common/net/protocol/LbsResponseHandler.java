/*
 * Contract for reading a reply body: parse reports success, and after a failure getError may name
 * the reason, which HttpRequestExecutor then returns in place of its generic PARSEERR.
 */
package com.ralnono.common.net.protocol;

import com.ralnono.common.RalnonoError;

import java.io.InputStream;

/**
 * Reads the body of a reply of the LBS web service.
 */
public interface LbsResponseHandler {

	/**
	 * @param stream the reply's body
	 * @return true if the body was read
	 */
	boolean parse(InputStream stream);

	/**
	 * @return the error the reply carried, or null when it carried none
	 */
	default RalnonoError getError() {
		return null;
	}
}
