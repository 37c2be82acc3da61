/*
 * Keeps a thread-safe list of pad ID/address pairs in which no two entries share the same pad ID
 * string, and tells registered listeners about each entry that is actually added. Every
 * constructor first calls onCreate to build the synchronized list, and some then load an array,
 * skipping null elements. add checks for a duplicate and inserts under the list's lock, then
 * notifies listeners once the lock is released. getIterator hands out a snapshot copy, so later
 * adds never affect an iterator already handed out.
 */
package com.zalritia.voting;

import java.util.ArrayList;
import java.util.Collections;

public class SerialNumberPadIDList
{
  private java.util.List list;
  private java.util.ArrayList changeListeners = new java.util.ArrayList();


  public SerialNumberPadIDList()
  {
    onCreate();
  }

  public SerialNumberPadIDList(SerialNumberPadID[] pads)
  {
    onCreate();
    load(pads);
  }


  protected SerialNumberPadIDList(PadIDAddressPair[] pads)
  {
    onCreate();
    load(pads);
  }


  private void load(PadIDAddressPair[] pads)
  {
    for (int i = 0; i < pads.length; i++)
      if (pads[i] != null)
        add(pads[i]);
  }


  private void onCreate()
  {
    // Must run before load or any other method, since list starts out null; every constructor
    // calls it first.
    list = Collections.synchronizedList(new ArrayList());
  }


  public int size()
  {
    int nReturn = 0;
    synchronized (list)
    {
      nReturn = list.size();
    }
    return nReturn;
  }


  public void add(PadIDAddressPair pia)
  {
    boolean bSuccessfullyAdded = false;
    // Holding the lock across the duplicate check and the insert keeps two threads from both
    // adding the same pad ID.
    synchronized (list)
    {
      if (!serialNumberInList(pia.getPadIDAsString()))
      {
        list.add(pia);
        bSuccessfullyAdded = true;
      }
    }

    // Listeners hear only about new pad IDs; a duplicate is dropped without notice or exception.
    if (bSuccessfullyAdded)
    {
      doAddNotify(pia);
    }
  }


  /**
   * Linear scan comparing pad ID strings with equals; the caller must hold the list's lock,
   * because iterating a synchronized list is not locked by the list itself.
   */
  private boolean serialNumberInList(String padIDAsString)
  {
    java.util.Iterator iter = list.iterator();
    while (iter.hasNext())
    {
      if (((PadIDAddressPair) iter.next()).getPadIDAsString().equals(padIDAsString))
        return true;
    }
    return false;
  }


  private void doAddNotify(PadIDAddressPair pia)
  {
    java.util.Iterator iter = changeListeners.iterator();
    while (iter.hasNext())
    {
      ((IChangeListener) iter.next()).onListAdd(pia);
    }
  }

  /**
   * Gets an iterator that is a copy of the internal list.  The iterator is non-removable to prevent timing issues.
   */
  public NonRemovableIterator getIterator()
  {
    synchronized (list)
    {
      ArrayList ar = new ArrayList();
      ar.addAll(list);
      return new NonRemovableIterator(ar.iterator());
    }
  }


  /**
   * Listeners are called in registration order, and registering the same one twice makes it run
   * twice per add.
   */
  void addOnChangeListener(IChangeListener listener)
  {
    changeListeners.add(listener);
  }


  interface IChangeListener
  {
    void onListAdd(PadIDAddressPair pia);
  }

}
