/*
 * Wraps a raw Iterator so that callers get listeners without casting.
 */
package com.braredex.invitt.model;

import java.util.Iterator;

public class InvittModelEventListenerIterator {

   private Iterator iter = null;

   public InvittModelEventListenerIterator(Iterator iter){
      this.iter = iter;
   }
   
   public int hashCode(){
      return iter.hashCode();
   }

   public boolean hasNext(){
      return iter.hasNext();
   }

   public InvittModelEventListener next(){
      // Throws ClassCastException if the underlying list holds anything that is not a listener.
      return (InvittModelEventListener)iter.next();
   }

   public String toString() {
      return iter.toString();
   }
}
