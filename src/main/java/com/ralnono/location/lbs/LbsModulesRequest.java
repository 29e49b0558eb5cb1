package com.ralnono.location.lbs;

import com.ralnono.proto.lbs.request.getloc.ProtoGetLocModulesContent;

/**
 * Wrapper for message to forge the request with the appropriate protocol buffer message
 *
 *
 *
 */
public class LbsModulesRequest {

    /**
     * protocol buffer message that will be filled up
     */
    private ProtoGetLocModulesContent.PBGetLocModulesContent.Builder builder;

    /**
     * Constructor, fill up the initial structure
     */
    public LbsModulesRequest (ProtoGetLocModulesContent.PBGetLocModulesContent.Builder builder) {
        super();
        // The builder is kept by reference, so what modules add through getBuilder goes into the
        // same builder the caller later puts into the PushLoc message.
        this.builder = builder;
    }

    /**
     * @return the builder
     */
    public ProtoGetLocModulesContent.PBGetLocModulesContent.Builder getBuilder() {
        return builder;
    }


}
