/*
 * Listener store for one model element. Every access locks the list object, and iteration walks a
 * snapshot.
 */
package com.braredex.invitt.model;

import java.util.ArrayList;

public class InvittModelEventListenerList {
   
   /**
    * Created lazily by getList.
    */
   ArrayList list = null;
   
   public InvittModelEventListenerList(){
      
   }
   /**
    * The synchronized method guards the lazy creation; the other methods then lock on the list
    * itself.
    */
   public synchronized ArrayList getList(){
      if(list==null){
         list = new ArrayList();
      }
      return list;
   }
   
   public boolean isEmpty(){
      boolean empty = true;
      synchronized(getList()){
         empty = getList().isEmpty();
      }
      return empty;
   }
   
   public InvittModelEventListenerIterator iterator(){
      InvittModelEventListenerIterator iterator;
      synchronized(getList()){
         // a copy, so that a listener may be added or removed while the others are told
         iterator = new InvittModelEventListenerIterator(new ArrayList(getList()).iterator());
      }
      return iterator;
   }
   public void addListener(InvittModelEventListener e){
      synchronized(getList()){
         getList().add(e);
      }
   }
   public void removeListener(InvittModelEventListener listener){
      synchronized(getList()){
         // Removes only the first occurrence, so a listener added twice stays registered once.
         getList().remove(listener);
      }
   }
   
}
