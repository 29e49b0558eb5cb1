package com.ralnono.location.lbs;

import com.ralnono.common.net.protocol.LbsRequestSource;
import com.ralnono.location.ILbsModule;
import com.ralnono.location.InsLocation;
import com.ralnono.location.LocationProvider;
import com.ralnono.location.SessionState;
import com.ralnono.proto.lbs.request.getloc.ProtoGetLocModulesContent;
import com.ralnono.proto.lbs.request.pushloc.ProtoClientLoc;
import com.ralnono.proto.lbs.request.pushloc.ProtoPushLocReq;

/**
 * Location builder to fill up the PushLoc object of the protocol
 *
 * The modules of the location provider add their own requests to the PushLoc object,
 * which is then serialized to be sent to the services.
 *
 *
 */
public class PushLocRequestBuilder implements LbsRequestSource {

    /**
     * Informations about the current location
     */
    private InsLocation location;

    /**
     * provider who wants to send a request
     */
    private LocationProvider locationProvider;

    /**
     * Constructor
     *
     * @param lastLocation  the {@link InsLocation} obtained when the scan has been launched
     * @param mProvider  the calling provider
     */
    public PushLocRequestBuilder (InsLocation lastLocation, LocationProvider mProvider){
        this.location = lastLocation;
        this.locationProvider = mProvider;
    }

    /**
     * Fill up the common information in each message
     *
     * @param request The object containing the builder for the message :
     *                  - top-level message
     * @return true if an item has been added
     */
    private boolean addModuleRequests (LbsModulesRequest request) {
        // Becomes true as soon as any one module adds its part; a later module returning false
        // does not undo it.
        boolean bSuccess = false;   // whether we found a valid module
        if (locationProvider != null){
            for (ILbsModule module : locationProvider.getAllModules()) {
                if (module.addLbsModuleRequest(request))
                    bSuccess = true;
            }
        }
        return bSuccess;
    }

    /**
     * Build a request for LBS
     *
     * @return Return the request filled with the information given by the location SDK
     */
    public byte[] buildRequest() {
        byte[] data = null;

        // Before the session is initialized nothing is built and null is returned.
        if (SessionState.getInstance().isInitialized()) {
            ProtoGetLocModulesContent.PBGetLocModulesContent.Builder modulesBuilder = ProtoGetLocModulesContent.PBGetLocModulesContent.newBuilder();
            // The PushLoc message is built only if at least one module contributed; with no
            // provider or no contributing module the result stays null.
            if ( addModuleRequests (new LbsModulesRequest(modulesBuilder)) ) {
                ProtoPushLocReq.PBPushLocReq.Builder builder = ProtoPushLocReq.PBPushLocReq.newBuilder();

                // add client loc
                ProtoClientLoc.PBClientLoc.Builder clientLocBuilder = ProtoClientLoc.PBClientLoc.newBuilder();
                clientLocBuilder.setMapID(location.getMapID());
                // Coordinates are narrowed to float for the protocol fields, so precision beyond
                // float is lost.
                clientLocBuilder.setX((float)location.getCoord().x);
                clientLocBuilder.setY((float)location.getCoord().y);
                clientLocBuilder.setAccuracy(location.getAccuracy());
                builder.setClientLoc(clientLocBuilder);

                // Attached after every module has filled the builder, so the serialized bytes
                // carry all module requests.
                builder.setModulesContent(modulesBuilder);
                data = builder.build().toByteArray();
            }
        }
        return data;
    }
}
