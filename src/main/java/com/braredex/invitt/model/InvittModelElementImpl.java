package com.braredex.invitt.model;

import java.security.InvalidParameterException;
import java.util.HashMap;

/**
 * A named tree node holding one value, children keyed by name, and listeners. A change tells this
 * node's listeners and then every ancestor's.
 */
public class InvittModelElementImpl implements InvittModelElement{

   /**
    * setName forbids it in names, so every '_' in a path marks a boundary between two names.
    */
   private static final char SEPARATOR = '_';

   private String name;
   private Object value;
   private InvittModelElementImpl parent;
   private HashMap children;

   private InvittModelEventListenerList listeners;

   private InvittModelElementImpl(){}

   public InvittModelElementImpl(String name){
      setName(name);
   }

   protected void setName(String name)throws InvalidParameterException{
      // This also rejects bad names in the constructor and in setChild.
      if(name==null || name.length()==0 || name.indexOf(SEPARATOR)!=-1){
         throw new InvalidParameterException("Name must be specified, and can not contain the character '" + SEPARATOR + "' .");
      } else {
         this.name = name;
      }
   }

   /**
    * gets the name of this Element
    * @return The name of this element
    * @see com.braredex.invitt.model.InvittModelElement#getName()
    */
   public String getName(){
      return this.name;
   }

   /**
    * gets the value of this element
    * @return the value of this element, null if no value is set.
    * @see com.braredex.invitt.model.InvittModelElement#getValue()
    */
   public Object getValue(){
      return this.value;
   }

   /**
    * gets the value of the element specified by path
    * @return the value of the element specified by path
    * @see com.braredex.invitt.model.InvittModelElement#getValue(java.lang.String)
    */
   public Object getValue(String name){
      Object v = null;
      // Only a direct child is found. "A_B" is looked up as one key and never matches, since no
      // name holds '_'.
      InvittModelElement child = this.getChild(name);
      if(child != null){
         v = child.getValue();
      }
      return v;
   }

   /**
    * gets the child element specified by name
    * @param name - the name of the child you want to get
    * @return InvittModelElement - Will be null if no child with specified name has been set
    */
   protected InvittModelElement getChild(String name){
      return getChild(name, false);
   }
   /**
    * gets the child element specified by name.
    * @param name - the name of the child you want to get
    * @param createIfNotExists - if true and child with specified name does not exist,
    * the child will be created.
    * @return InvittModelElement - The Model child specified.  Will be null if does not exist,
    * and createIfNotExists is not set to true.
    */
   protected InvittModelElement getChild(String name, boolean createIfNotExists){
      InvittModelElement child = null;
      
      if(this.children != null && this.children.get(name) != null){
         child = (InvittModelElement)this.children.get(name);
      }
      // Creating goes through setChild, so this node's listeners get CHILD_ADDED.
      if(createIfNotExists && child == null){
         child = setChild(name);
      }

      return child;
   }

   /**
    * @return The parent element. Null if it has no parent.
    * @see com.braredex.invitt.model.InvittModelElement#getParent()
    */
   public InvittModelElement getParent(){
      return this.parent;
   }

   /**
    * The path of this element.
    * The path of an Element is made of its ancestors' names and its own name, joined by the separator.
    * @return the path of this element
    * @see com.braredex.invitt.model.InvittModelElement#getPath()
    */
   public String getPath(){
      InvittModelElement parent = this.getParent();

      String path = "";
      if(parent != null){
         // A root "Root" with a child "Net" gives "Root_Net".
         path = parent.getPath() + SEPARATOR + this.getName();
      } else {
         path = this.getName();
      }
      return path;
   }

   /**
    * gets all child elements of this element.
    * @return child elements of this element. An empty array if no child element exists.
    * @see com.braredex.invitt.model.InvittModelElement#getChildElements()
    */
   public InvittModelElement[] getChildElements(){
      InvittModelElement[] childArray;
      if(this.children != null){
         childArray = new InvittModelElement[this.children.size()];
         // The order follows the HashMap, not insertion.
         childArray = (InvittModelElement[])this.children.values().toArray(childArray);
      } else {
         childArray = new InvittModelElement[0];
      }
      return childArray;
   }

   /**
    * gets all child elements of the child element specified by path.
    * @return child elements, null if no child element with that name exists.
    * @see com.braredex.invitt.model.InvittModelElement#getChildElements(java.lang.String)
    */
   public InvittModelElement[] getChildElements(String path){
      // This returns null, not an empty array, when the named child is missing.
      InvittModelElement[] children = null;
      InvittModelElement child = this.getChild(path);
      if(child != null){
         children = child.getChildElements();
      }
      return children;
   }

   /**
    * removes the element specified by name
    */
   public void removeChild(String name){
      if(this.children != null && name!=null){
         // Only this node hears CHILD_REMOVED, and then ancestors hear CHANGED. The removed
         // child's own listeners hear nothing.
         Object obj = this.children.remove(name);
         if (obj != null){
            this.fireChildRemoved();
         }
      }
   }
   /**
    * Sets a child of this element.
    * @param name - name of the element you want to set. Should only contain alphanumeric characters.
    * @return InvittModelElement - The element that was created, null if it already existed.
    */
   public InvittModelElementImpl setChild(String name){
      return setChild(name, null);
   }

   /**
    * Sets a child of this element.
    * @param name - name of the element you want to set. Should only contain alphanumeric characters.
    * @param data - The value of the element you want to set.
    * @return InvittModelElement - The element that was created, null if it already existed.
    */
   public InvittModelElementImpl setChild(String name, Object data){

      if(this.children == null){
         this.children = new HashMap();
      }

      InvittModelElementImpl newElement = null;

      boolean exists = this.children.containsKey(name);

      // An existing child keeps its listeners and children. It fires CHANGED, and null is
      // returned.
      if(exists){
         // only the value of the existing child is replaced
         InvittModelElementImpl child = (InvittModelElementImpl)this.children.get(name);
         child.setValue(data);
      } else {
         newElement = new InvittModelElementImpl(name);
         // The value is set before the parent link, so this first value reaches no ancestor. The
         // parent hears only CHILD_ADDED.
         newElement.setValue(data);
         newElement.setParentImpl(this);
         this.children.put(newElement.getName(), newElement);
         this.fireChildAdded();
      }

      return newElement;

   }

   public void mergeValue(String name, Object data){

      // A null name or value is ignored, so mergeValue never clears a value.
      if(name == null || data == null){
         return;
      }

      setChild(name,data);

   }

   public void setValue(Object obj){
      this.value = obj;
      // This fires even when the new value equals the old one.
      this.fireChanged();
   }

   public InvittModelElementImpl setValue(String path, Object obj){
     return setChild(path, obj);
   }

   public void setValue(String path, boolean value){
      // It is stored as "1" or "0", the form getBooleanValue reads.
      setValue(path, value?"1":"0");
   }

   protected void setParentImpl(InvittModelElementImpl e){
      this.parent = e;
   }

   protected void fireChanged(){
      fireEvent(this, InvittModelEventTypes.CHANGED);
      if(this.parent != null){
         this.parent.fireChildChanged();
      }
   }

   protected void fireChildChanged(){
      // Each ancestor up to the root gets CHANGED with itself as the element. CHILD_CHANGED is
      // never sent.
      fireEvent(this, InvittModelEventTypes.CHANGED);
      if(this.parent != null){
         this.parent.fireChildChanged();
      }
   }

   protected void fireRemoved(){
      fireEvent(this, InvittModelEventTypes.REMOVED);
      if(this.parent != null){
         this.parent.fireChildChanged();
      }

   }

   protected void fireChildAdded(){
      // The event's element is this parent, not the added child.
      fireEvent(this, InvittModelEventTypes.CHILD_ADDED);
      if(this.parent != null){
         this.parent.fireChildChanged();
      }
   }
   protected void fireChildReplaced(){
      fireEvent(this, InvittModelEventTypes.CHILD_REPLACED);
      if(this.parent != null){
         this.parent.fireChildChanged();
      }
   }
   protected void fireChildRemoved(){
      fireEvent(this, InvittModelEventTypes.CHILD_REMOVED);
      if(this.parent != null){
         this.parent.fireChildChanged();
      }
   }
   protected void fireEvent(InvittModelElement element, int type){
      // Listeners run on the calling thread in the order they were added. An exception from one
      // skips the rest and reaches the caller.
      if(!this.getListeners().isEmpty())  {

         InvittModelEvent event = new InvittModelEventImpl(element, type);
         InvittModelEventListenerIterator listeners = this.getListeners().iterator();
         while(listeners.hasNext()){
            listeners.next().onEvent(event);
         }
      }
   }

   protected InvittModelEventListenerList getListeners(){
      if(this.listeners == null){
         listeners = new InvittModelEventListenerList();
      }
      return listeners;
   }
   /**
    * @param listener
    * @see com.braredex.invitt.model.InvittModelElement#addListener(com.braredex.invitt.model.InvittModelEventListener)
    */
   public void addListener(InvittModelEventListener listener){
      if(listener != null){
         this.getListeners().addListener(listener);
      }
   }

   public void removeListener(InvittModelEventListener listener){
      if(listener != null){
         this.getListeners().removeListener(listener);
      }
   }
   /**
    * Root "R" with no value and a child "A" holding 7 gives "R - \nR_A - 7\n". Children come in
    * HashMap order.
    */
   public String toString(){

      String prefix = this.getPath();
      StringBuffer buff = new StringBuffer();

      String stringRep = "";
      if(this.getValue() != null){
         stringRep = this.getValue().toString();
      }
      buff.append(prefix).append(" - ").append(stringRep).append("\n");
      if(this.children != null && this.children.size() > 0){
         InvittModelElement[] childElements = this.getChildElements();
         for(int i = 0; i < childElements.length; i++){
            buff.append(childElements[i].toString());
         }
      }
      return buff.toString();
   }
   public String getStringValue(){
      String retVal = null;
      if(this.getValue() != null){
         if(this.getValue() instanceof String){
            retVal = (String)this.getValue();
         } else {
            retVal = this.getValue().toString();
         }
      }
      return retVal;
   }
   public int getIntValue(int defaultValue){
      int retVal = defaultValue;
      try {
         // null, "abc" or " 5" all fall back to defaultValue.
         retVal = Integer.parseInt(this.getStringValue());
      } catch (Exception e){
      }
      return retVal;
   }
   public boolean getBooleanValue(){
      // Only the String "1" is true. A Boolean.TRUE value reads as false.
      return "1".equals(getValue());
   }
   public long getLongValue(long defaultValue){
      long retVal = defaultValue;
      try {
         retVal = Long.parseLong(this.getStringValue());
      } catch (Exception e){
      }
      return retVal;
   }

   public String getStringValue(String path){
      InvittModelElement child = this.getChild(path);
      String retVal = null;
      if(child != null){
         retVal = child.getStringValue();
      }
      return retVal;
   }
   public int getIntValue(String path, int defaultValue){
      InvittModelElement child = this.getChild(path);
      int retVal = defaultValue;
      if(child != null){
         retVal = child.getIntValue(defaultValue);
      }
      return retVal;
   }
   public boolean getBooleanValue(String path){
      InvittModelElement child = this.getChild(path);
      boolean retVal = false;
      if(child != null){
         retVal = child.getBooleanValue();
      }
      return retVal;
   }
   public long getLongValue(String path, long defaultValue){
      InvittModelElement child = this.getChild(path);
      long retVal = defaultValue;
      if(child != null){
         retVal = child.getLongValue(defaultValue);
      }
      return retVal;
   }
   public void addListener(String path, InvittModelEventListener listener){
     boolean createIfNotExist = true;
     // A missing child is created with a null value, so a listener can wait for a value set later.
     // A null path or one holding '_' throws InvalidParameterException.
     InvittModelElement child = getChild(path, createIfNotExist);
     child.addListener(listener);
   }
   public void removeListener(String path, InvittModelEventListener listener){
      // This never creates the child; a missing one is ignored.
      InvittModelElement child = getChild(path);
      if(child != null){
         child.removeListener(listener);
      }
   }

}
