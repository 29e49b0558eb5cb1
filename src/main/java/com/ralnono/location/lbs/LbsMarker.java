package com.ralnono.location.lbs;

/**
 * Empty interface to recognize that an object implementing it
 * should be used as a marker in the LBS requests
 *
 *
 */
interface LbsMarker {

}
