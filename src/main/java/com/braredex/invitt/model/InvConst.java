/*
 * Central set of string keys for model elements. The null fields typed as the other constant
 * interfaces let callers write, for example, InvConst.Properties.PROP_Locale to group keys by
 * kind.
 */
package com.braredex.invitt.model;

public interface InvConst {
    /**
     * Static fields are read without dereferencing the expression, so this null reference never
     * throws when used to reach PropConst constants.
     */
    public static final PropConst Properties = null;
   public static final CoreConst Core = null;

   /** InvittStatus */
   public static final String InvittStatus = "InvittStatus";

   /**
    * Unlike its neighbours, this key carries no doc comment, but its value still matches its name.
    */
   public static final String InvittEdition = "InvittEdition";

   /** VNCServerFullPassword */
   public static final String VNCServerFullPassword = "VNCServerFullPassword";

   /** InvittConnectionPassword */
   public static final String InvittConnectionPassword = "InvittConnectionPassword";

   /** InvittConnectionID */
   public static final String InvittConnectionID = "InvittConnectionID";

   /** VNCServerViewOnlyPassword */
   public static final String VNCServerViewOnlyPassword = "VNCServerViewOnlyPassword";

   /** MaximumGuests */
   public static final String MaximumGuests = "MaximumGuests";

   /** URLToDisplayAfterDisconnect */
   public static final String URLToDisplayAfterDisconnect = "URLToDisplayAfterDisconnect";

   /** URLToDisplayAfterDisconnectHeight */
   public static final String URLToDisplayAfterDisconnectHeight = "URLToDisplayAfterDisconnectHeight";

   /** URLToDisplayAfterDisconnectWidth */
   public static final String URLToDisplayAfterDisconnectWidth = "URLToDisplayAfterDisconnectWidth";

   /** Debugging */
   public static final String Debugging = "Debugging";

   /** InvittConnectionURL */
   public static final String InvittConnectionURL = "InvittConnectionURL";

   /**
    * Used the same way as Properties, to reach UserSettings keys.
    */
   public static final UserSettings UserSettings = null; //placeholder

   public static final GUIComponents GUIComponents = null;

   /** URLToProcess */
   public static final String URLToProcess = "URLToProcess";

   /** ShowGUI */
   public static final String noGUI = "ShowGUI";

   /** SocketManager */
   public static final String SocketManager = "SocketManager";


}
