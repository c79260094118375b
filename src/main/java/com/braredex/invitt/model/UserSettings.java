package com.braredex.invitt.model;

/**
 * Keys for per-user settings. ShareMouseAndKeyboard is the element that
 * InvittModelListenerJCheckBox watches.
 */
public interface UserSettings {
   //Some elements:
   public static final String ShareMouseAndKeyboard = "ShareMouseAndKeyboard";
   /**
    * The remaining keys are plain names whose string values equal the constant names.
    */
   public static final String DetailsPanelVisible = "DetailsPanelVisible";
   public static final String GuestEntryPanelContainer = "GuestEntryPanelContainer";
   public static final String AboutPanelContainer = "AboutPanelContainer";
   public static final String PreferencesPanelContainer = "PreferencesPanelContainer";
   public static final String InviteePanelContainer = "InviteePanelContainer";
   
}
