package com.ralnono.location.lbs;

import com.ralnono.common.RalnonoError;
import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.common.utils.Log;
import com.ralnono.proto.lbs.response.pushloc.ProtoPushLocRep;

import java.io.InputStream;

/**
 * Handler to analyze the PushLoc response
 * The goal is to fill up the response with the modules protocol message
 *
 *
 */
public class PushLocResponseParser implements LbsResponseHandler {

    /**
     * Error, if any, found during parsing
     */
    private RalnonoError error = null;

    /**
     * True response from the LBS module
     */
    private LbsModulesResponse response = null;

    @Override
    public boolean parse(InputStream stream) {
        // Stays false on any parse failure, and the response field then keeps its previous value.
        boolean res = false;

        // try the PB parsing
        try {
            ProtoPushLocRep.PBPushLocRep rep = ProtoPushLocRep.PBPushLocRep.parseFrom(stream);

            // Get modules protobuf responses from PushLoc response
            response = new LbsModulesResponse(rep.getModulesRep());
            res = true;

        } catch (Exception e) {
            // Every exception is logged and swallowed, so the caller learns of a failure only from
            // the false return.
            Log.d("ProtoBuf", "Exception while parsing protobuf data ", e);
        }

        return res;
    }

    @Override
    public RalnonoError getError() {
        return error;
    }


    /**
     * Get the modules response parsed from the PushLoc response.
     *
     * @return the lbs modules response which is used after by the requester
     */
    public LbsModulesResponse getResponse() {
        return response;
    }

}
