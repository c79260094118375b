/*
 * JUnit tests for InvittModelElementImpl covering child creation, the events reaching a listener
 * and the typed getters. Each test builds its own model named "top".
 */
package com.braredex.invitt.model;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestInvittModelElementImpl extends TestCase {
   
   public void testModelSetChild(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      String bottomName= "bottom";
      // Chaining works because setChild returns the newly created element; on an existing name it
      // returns null.
      InvittModelElement bottom = 
         model.setChild("middle").setChild(bottomName);
      Assert.assertEquals(bottomName,bottom.getName());
   }
   
   public void testModelHierarchy(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      String bottomName= "bottom";
      model.setChild("middle").setChild(bottomName);
      // Index 0 is safe because each level holds exactly one child, so HashMap ordering cannot
      // matter.
      Assert.assertEquals(bottomName, model.getChildElements()[0].getChildElements()[0].getName());
   }
   
   public void testModelElementChangedEvent(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      TestInvittModelElementImplListener listener = new TestInvittModelElementImplListener();
      model.addListener(listener);
      String testValue = "Dette er en test";
      model.setValue(testValue);
      // setValue fires CHANGED on the element itself, and the listener keeps that last event.
      Assert.assertEquals(testValue, listener.event.getElement().getValue());
   }

   public void testModelElementEventChild(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      TestInvittModelElementImplListener listener = new TestInvittModelElementImplListener();
      model.addListener(listener);
      // setChild fires CHILD_ADDED on the parent after the child is stored, so the event element
      // is the model.
      model.setChild("child");
      // The event element is the model itself, so both sides read the same child.
      Assert.assertEquals(model.getChildElements()[0], listener.event.getElement().getChildElements()[0]);
   }
   public void testModelElementEventChildRemoved(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      model.setChild("child");
      model.setChild("child2");
      TestInvittModelElementImplListener listener = new TestInvittModelElementImplListener();
      model.addListener(listener);
      // CHILD_REMOVED fires after the removal, so both counts are 1.
      model.removeChild("child");
      Assert.assertEquals(model.getChildElements().length, listener.event.getElement().getChildElements().length);
   }
   /**
    * The first listener removes itself during the event; because iteration uses a copy, the second
    * listener is still called.
    */
   public void testListenerRemovingItselfDuringAnEvent(){
      final InvittModelElementImpl model = new InvittModelElementImpl("top");
      model.addListener(new InvittModelEventListener(){
         public void onEvent(InvittModelEvent event){
            model.removeListener(this);
         }
      });
      TestInvittModelElementImplListener listener = new TestInvittModelElementImplListener();
      model.addListener(listener);
      model.setValue("test");
      Assert.assertEquals("test", listener.event.getElement().getValue());
   }
   public void testStringGetter(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      String testValue = "test";
      model.setValue(testValue);
      // A String value is returned as it is, so the two references are identical.
      Assert.assertSame(model.getStringValue(), model.getValue());
   }
   public void testStringGetter2(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      StringBuffer testValue = new StringBuffer("test");
      model.setValue(testValue);
      // A non-String value is converted through toString.
      Assert.assertEquals(model.getStringValue(), model.getValue().toString());
   }
   public void testIntGetter(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      String testValue = "-4567";
      model.setValue(testValue);
      // "-4567" parses to -4567.
      Assert.assertEquals(model.getIntValue(0), Integer.parseInt(testValue));
   }
   public void testIntGetterDefaultValue(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      String testValue = "-45as67";
      model.setValue(testValue);
      // "-45as67" makes parseInt throw, which is caught, so the default 0 is returned.
      Assert.assertEquals(model.getIntValue(0), 0);
   }
   public void testLongGetter(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      String testValue = "-4567";
      model.setValue(testValue);
      Assert.assertEquals(model.getLongValue(-1L), Long.parseLong(testValue));
   }
   public void testLongGetterDefaultValue(){
      InvittModelElementImpl model = new InvittModelElementImpl("top");
      String testValue = "-45as67";
      model.setValue(testValue);
      // The same unparsable text yields the default -1L.
      Assert.assertEquals(model.getLongValue(-1L),-1L);
   }   
}
