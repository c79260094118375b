package com.braredex.invitt.model;

public abstract class InvittModelEventTypes {
   
   public static final int UNSPECIFIED = 0;
   /**
    * Sent both for a node's own value change and to every ancestor of a changed node.
    */
   public static final int CHANGED = 1;
   public static final int REMOVED = 2;
    
   // Direct Children of Model:
   public static final int CHILD_ADDED = 10;//should NOT be done twice for the same child (avoid replace)
   public static final int CHILD_REPLACED = 11;
   public static final int CHILD_REMOVED = 12;
   /**
    * Not sent by InvittModelElementImpl; ancestors receive CHANGED instead.
    */
   public static final int CHILD_CHANGED = 13;
   
}
