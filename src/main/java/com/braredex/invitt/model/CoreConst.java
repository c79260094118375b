/*
 * String keys naming core elements, reachable through the InvConst.Core field.
 */
package com.braredex.invitt.model;

public interface CoreConst {

   /*
    * * Core Elements
    */

   /** VNCServerProcess */
   public static final String VNCServerProcess = "VNCServerProcess";
   /** InvittNetworkEventHandler */
   public static final String InvittNetworkEventHandler = "InvittNetworkEventHandler";
}
