/*
 * Contract for a tree of named elements holding one value each, with typed read access and
 * listeners notified of changes.
 */
package com.braredex.invitt.model;

public interface InvittModelElement {

   public String getName();

   public Object getValue();
   public String getStringValue();
   public boolean getBooleanValue();
   /**
    * defaultValue is returned when the value cannot be parsed as a number.
    */
   public int getIntValue(int defaultValue);
   public long getLongValue(long defaultValue);

   /**
    * In InvittModelElementImpl, the path is a single child name looked up directly, not split on
    * the separator.
    */
   public Object getValue(String path);
   public String getStringValue(String path);
   public boolean getBooleanValue(String path);
   public int getIntValue(String path, int defaultValue);
   public long getLongValue(String path, long defaultValue);

   public InvittModelElement getParent();

   public String getPath();

   public InvittModelElement[] getChildElements();
   public InvittModelElement[] getChildElements(String path);

   public void addListener(InvittModelEventListener listener);
   public void removeListener(InvittModelEventListener listener);

   /**
    * Registers on the named child rather than on this element itself.
    */
   public void addListener(String path, InvittModelEventListener listener);
   public void removeListener(String path, InvittModelEventListener listener);
}
