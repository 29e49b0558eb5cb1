package com.ralnono.common.net.protocol;

/**
 * Source of the body of a request to the LBS web service.
 */
public interface LbsRequestSource {

	/**
	 * @return the protobuf bytes to post, or null when the request has no body (a GET)
	 */
	byte[] buildRequest();
}
