/*
 * Immutable event carrying a non-null element and a type code.
 */
package com.braredex.invitt.model;

import java.security.InvalidParameterException;

public class InvittModelEventImpl implements InvittModelEvent {
   
   private int type;
   private InvittModelElement element;
   
   /**
    * Leaves the element null and the type 0; only subclasses can use it.
    */
   protected InvittModelEventImpl(){
      
   }
   /**
    * The type defaults to InvittModelEventTypes.UNSPECIFIED.
    */
   public InvittModelEventImpl(InvittModelElement e){
      init(e,InvittModelEventTypes.UNSPECIFIED);
   }
   public InvittModelEventImpl(InvittModelElement e, int type){
      init(e, type);
   }

   /**
    * A null element is rejected here, so getElement never returns null for objects built through
    * the public constructors.
    */
   private void init(InvittModelElement element, int type)throws InvalidParameterException{
      if(element==null){
         throw new InvalidParameterException("Element must be specified, cannot be null!");
      }
      this.element = element;
      this.type = type;
   }

   /**
    * @see com.braredex.invitt.model.InvittModelEvent#getElement()
    */
   public InvittModelElement getElement() {
      return this.element;
   }

   /**
    * @see com.braredex.invitt.model.InvittModelEvent#getType()
    */
   public int getType() {
      return this.type;
   }

}
