/*
 * Keys for stored property values.
 */
package com.braredex.invitt.model;

public interface PropConst {
   /**
    * Several constant names differ from their string values; for example, this one stores under
    * "VNCServerPort".
    */
   public static final String PROP_PortToForward = "VNCServerPort";
   public static final String PROP_InvittServerIP = "InvittServerIPAddress";
   public static final String PROP_InvittServerPort = "InvittServerPort";
   /**
    * Stored under "LocalUserEmail", and the owner name below under "InvittUsername".
    */
   public static final String PROP_InvittOwnerEmail = "LocalUserEmail";
   public static final String PROP_EmailMRU = "EmailMRU";
   public static final String PROP_InvittOwnerName = "InvittUsername";
   public static final String PROP_InvittInviteLanguage = "InviteLanguage";
   public static final String PROP_InvittProductionServers = "ProdServers";
   public static final String PROP_Locale = "Locale";
   public static final String PROP_ShowGettingStartedAtStartup = "ShowGettingStartedAtStartup";
   public static final String PROP_GettingStartedDisplayedFirstTime = "GettingStartedDisplayedFirstTime";
   public static final String PROP_LicenceMagicNumber = "LicenceMagicNumber";
   public static final String PROP_InvittLicenceKey = "InvittLicenceKey";
   public static final String PROP_ShowConnectionGuide = "ShowConnectionGuide";
   /**
    * The only key here without the PROP_ prefix.
    */
   public static final String ProxiesConfiguration = "ProxiesConfiguration";
   public static final String PROP_RegistrationOptions = "RegistrationOptions";
   public static final String PROP_UseVNCMirrorDriver = "UseVNCMirrorDriver";
   
   public static final String PROP_DisableFeatureMouseAndKeyboard = "DisableFeatureMouseAndKeyboard";
   
}
