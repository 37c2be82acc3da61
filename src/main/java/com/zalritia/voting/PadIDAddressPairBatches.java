package com.zalritia.voting;

import java.util.Iterator;
import java.util.Vector;

/**
* Builds a batch based on interruptions to the current state.
* 1. connect / change list ==> persistently build batches in priority order:
*                 a. join requested pens
*             b. regular pens (more than 50 = loop for regular pens)
*                 c. wrap
*/
class PadIDAddressPairBatches implements SerialNumberPadIDList.IChangeListener
{
   // manages regular cycle, join requested cycle
   private Vector list;
   private int regularIndex; // index of the next pair in the regular cycle
   private int joinRequestIndex;
   public static final int MAXIMUM_BATCH_SIZE = 50;

   PadIDAddressPairBatches()
   {
      list = new Vector();
   }

   /**
    * addPairs
    * Sets this collection to contain the PadIDAddressPair objects passed.
    * @param pairs ARRAY - array of PadIDAddressPair objects to be added to
    * this collection.
    * @throws IllegalArgumentException when <code>pairs</code> is null.
    */
   void addPairs(PadIDAddressPair[] pairs)
   {
      if (pairs == null)
      {
         throw new IllegalArgumentException("Cannot pass null pairs argument");
      }
      setList(new SerialNumberPadIDList(pairs));
   }

   /**
    * setList
    * converts SerialNumberPadIDList to a fifo queue of PadIDAddressPair
    * @param m_masterList COLLECTION - collection of objects on which to build
    * batches
    * @capabilites populate internal fifo collection of PadIDAddressPair.
    * setList can be called more than once.
    */
   void setList(SerialNumberPadIDList m_masterList)
   {
      this.m_masterList = m_masterList;
      this.m_masterList.addOnChangeListener(this);
      this.resetFromMasterList();
   }

   /**
    * resetFromMasterList
    * Refills the internal list from the master list and restarts both cycles.
    */
   private void resetFromMasterList()
   {
      this.clear();
      synchronized (list)
      {
         for (NonRemovableIterator iter = m_masterList.getIterator();
              iter.hasNext(); )
         {
            PadIDAddressPair pair = (PadIDAddressPair) iter.next();
            if (pair != null)
            {
               list.add(pair);
            }
         }
      }
      this.joinRequestIndex = 0;
      this.regularIndex = 0;
   }

   /**
    * clear
    * removes all internal objects
    * @capabilities remove all elements internally.
    * @throws RuntimeException never
    */
   void clear()
   {
      synchronized (list)
      {
         list.removeAllElements();
      }
   }

   /**
    * getBatch
    * Returns a batch of at most <code>MAXIMUM_BATCH_SIZE</code> objects
    * @capabilities returns a maximum batch of <code>MAXIMUM_BATCH_SIZE</code>
    * of PadIDAddressPair objects. The batch may have elements added to the
    * instance elsewhere (thereby differing from the batch returned by this
    * method.)
    * @return ARRAY - array of PadIDAddressPair objects
    */
   PadIDAddressPair[] getBatch()
   {
      return buildBatch(MAXIMUM_BATCH_SIZE, false);
   }

   /**
    * getBatch
    * Returns a batch of objects for voting
    * @param batchSize INT - maximum size of the batch
    * @return ARRAY - array of PadIDAddressPair objects
    * @capabilities returns a maximum batch of <code>batchSize</code> number
    * of PadIDAddressPair objects. The batch may have elements added to this
    * instance elsewhere thereby differing from the batch returned by this
    * method.
    * @throws RuntimeException if <code>batchSize</code> is less than 0 or
    * more than <code>MAXIMUM_BATCH_SIZE</code> items.
    */
   PadIDAddressPair[] getBatch(int batchSize)
   {
      return buildBatch(batchSize, false);
   }

   private SerialNumberPadIDList m_masterList;

   private BatchBuilder builder = new BatchBuilder();
   /**
    * Sets whether already joined pairs are left out of the regular cycle.
    */
   void setExcludeJoined(boolean excludeJoined)
   {
      this.excludeJoined = excludeJoined;
   }
   private boolean excludeJoined;

   PadIDAddressPair[] buildBatch(int batchSize, boolean sfExcludeJoined)
   {
      synchronized (list)
      {
         this.excludeJoined = sfExcludeJoined;
         PadIDAddressPair[] batch = builder.build(batchSize);
         notifyOnBatchBuilt(batch);
         return batch;
      }
   }

   private Vector m_listeners = new Vector();

   private void notifyOnCompleteCycle()
   {
      for (Iterator i = m_listeners.iterator(); i.hasNext(); )
      {
         IPadIDAddressPairBatchesListener listener =
            (IPadIDAddressPairBatchesListener) i.next();
         listener.onCompleteCycle();
      }
   }

   private void notifyOnBatchBuilt(PadIDAddressPair[] batch)
   {
      Vector notSent = buildNotSentList();
      Vector sent = buildSentList();
      for (Iterator i = m_listeners.iterator(); i.hasNext(); )
      {
         IPadIDAddressPairBatchesListener listener =
            (IPadIDAddressPairBatchesListener) i.next();
         listener.onBatchBuilt(batch, notSent, sent);
      }
   }

   /**
    * Returns the list of objects that have been sent in this round.
    */
   private Vector buildSentList()
   {
      Vector sent = new Vector();
      for (int idx = 0; idx < regularIndex; idx++)
      {
         sent.add(list.get(idx));
      }
      return sent;
   }

   /**
    * Returns the list of objects that *have not* been sent in this round.
    */
   private Vector buildNotSentList()
   {
      Vector notSent = new Vector();
      for (int idx = this.regularIndex; idx < list.size(); idx++)
      {
         notSent.add(list.get(idx));
      }
      return notSent;
   }

   PadIDAddressPair[] getUnjoinedBatch()
   {
      return buildBatch(MAXIMUM_BATCH_SIZE, true);
   }
   PadIDAddressPair[] getUnjoinedBatch(int batchSize)
   {
      return buildBatch(batchSize, true);
   }
   /**
    * setListener
    * Adds a listener for completed cycles and built batches.
    * @param listener IPadIDAddressPairBatchesListener - listener to be
    * notified in the event of built batches.
    */
   void setListener(IPadIDAddressPairBatchesListener listener)
   {
      addListener(listener);
   }

   void addListener(IPadIDAddressPairBatchesListener listener)
   {
      m_listeners.add(listener);
   }

   void removeListener(IPadIDAddressPairBatchesListener listener)
   {
      m_listeners.remove(listener);
   }

   public void onListAdd(PadIDAddressPair pair)
   {
      synchronized (list)
      {
         list.add(pair);
      }
   }
   
   class BatchBuilder
   {
      private Vector batchToSend;
      private int batchSize;

      private RegularCycleMgr regularCycleMgr = new RegularCycleMgr();
      private JoinRequestedCycleMgr joinRequestedCycleMgr =
         new JoinRequestedCycleMgr();

      public PadIDAddressPair[] build(int batchSize)
      {
         if (batchSize < 0 || batchSize > MAXIMUM_BATCH_SIZE)
         {
            throw new IllegalArgumentException("batch size <" + batchSize +
               "> must be greater than or equal to 0 and less than or equal to " +
               "the maximum <" + MAXIMUM_BATCH_SIZE + ">");
         }
         this.batchSize = batchSize;
         this.batchToSend = new Vector();
         addJoinRequestedPairs();
         addRemainingPairs();
         PadIDAddressPair[] batch = new PadIDAddressPair[this.batchToSend.size()];
         for (int idx = 0; idx < batch.length; idx++)
         {
            PadIDAddressPair pair =
               (PadIDAddressPair) this.batchToSend.elementAt(idx);
            batch[idx] = pair;
            pair.onJoinInvite();
         }
         return batch;
      }

      private void addJoinRequestedPairs()
      {
         doCycle(joinRequestedCycleMgr);
      }

      private void addRemainingPairs()
      {
         doCycle(regularCycleMgr);
      }

      private void doCycle(ICycleMgr mgr)
      {
         int startIndex = mgr.getIndex();
         while (this.batchToSend.size() < batchSize &&
                mgr.getIndex() <= lastIndex())
         {
            PadIDAddressPair pair =
               (PadIDAddressPair) list.get(mgr.getIndex());
            if (mgr.pairShouldBeAdded(pair))
            {
               this.batchToSend.addElement(pair);
            }
            mgr.incrementIndex();
            if (mgr.getIndex() == list.size())
            {
               mgr.endOfListReached();
            }
            if (mgr.getIndex() == startIndex)
            {
               // Looped around to where this cycle started.
               break;
            }
         }
      }

      private int lastIndex()
      {
         // inclusive - indicates what last valid index is
         return list.size() - 1;
      }
      class RegularCycleMgr implements ICycleMgr
      {
         public void endOfListReached()
         {
            setRegularIndex(0);
            notifyOnCompleteCycle();
         }
         public boolean pairShouldBeAdded(PadIDAddressPair pair)
         {
            return ((!pair.isJoined() ||
                     !excludeJoined) && !pair.getJoinRequested());
         }
         public int getIndex()
         {
            return regularIndex;
         }
         public void incrementIndex()
         {
            setRegularIndex(regularIndex + 1);
         }
         private void setRegularIndex(int nRegularIndex)
         {
            regularIndex = nRegularIndex;
         }
      }
      class JoinRequestedCycleMgr implements ICycleMgr
      {
         public boolean pairShouldBeAdded(PadIDAddressPair pair)
         {
            return (pair.getJoinRequested());
         }
         public void endOfListReached()
         {
            joinRequestIndex = 0;
         }
         public int getIndex()
         {
            return joinRequestIndex;
         }
         public void incrementIndex()
         {
            joinRequestIndex++;
         }
      }
   }

   interface IPadIDAddressPairBatchesListener
   {
      void onCompleteCycle();

      /**
       * Called each time a batch has been built.
       * @param batch An array of PadIDAddressPair values "sent" to receiver
       * @param notSent A Vector of PadIDAddressPair values not yet sent in the
       * current regular cycle.
       * @param sent A Vector of PadIDAddressPair values already sent in the
       * current regular cycle.
       */
      void onBatchBuilt(PadIDAddressPair[] batch, Vector notSent, Vector sent);
   }

   interface ICycleMgr
   {
      boolean pairShouldBeAdded(PadIDAddressPair pair);
      void endOfListReached();
      int getIndex();
      void incrementIndex();
   }
}
