package com.ralnono.location;

import com.ralnono.location.lbs.LbsModulesRequest;
import com.ralnono.location.lbs.LbsModulesResponse;

/**
 * A location module that takes LBS requests. Results go to the response given through
 * setLbsResponse.
 */
public interface ILbsModule {
	/**
	 * Get type of loc module
	 * @return Module type
	 */
	public ELocationModule getType();
	
	/**
	 * Add a LBS request to this LBS module
	 * @param request Request
	 * @return Whether the request was accepted by this module
	 */
	public boolean addLbsModuleRequest(LbsModulesRequest request);
	
	/**
	 * Set LBS response to provide results
	 * @param response Target LBS response
	 */
	public void setLbsResponse(LbsModulesResponse response);
	
	/**
	 * Set starting location
	 * @param location Starting location
	 */
	public void setLocation(InsLocation location);
	
	/**
	 * Clear the module
	 */
	public void clear();
}
