package com.ralnono.location.lbs;

import com.ralnono.proto.lbs.response.getloc.ProtoGetLocModulesRep;

/**
 * Wrapper for the LBS modules responses
 *
 * LBS modules should return a response wrapping their information
 * 
 *
 */
public class LbsModulesResponse {

    private ProtoGetLocModulesRep.PBGetLocModulesRep  response;

    public LbsModulesResponse (ProtoGetLocModulesRep.PBGetLocModulesRep  response){
        super();
        // Holds the modules reply taken from a parsed PushLoc response; it is handed on unchanged
        // to the requester.
        this.response = response;
    }

    /**
     * Get the Protocol buffer response message
     *
     * @return protocol buffer message
     */
    public ProtoGetLocModulesRep.PBGetLocModulesRep getResponse() {
        return response;
    }
}
