/*
 * Arbitrates one serial port among receiver data processors kept as a chain. requestToUsePort
 * creates a new processor, links it to the current one as its previous processor and makes it
 * current, opening the port only when no processor was in place. When a processor calls finish,
 * resolveCurrentProcessor walks back past finished processors to the nearest unfinished one, so an
 * interrupted processor regains the port. A current processor that is not interruptible makes new
 * requests poll until it finishes or becomes interruptible. Vote clients are registered on the
 * shared event manager, and voting stops when the last one is removed.
 */
package com.zalritia.voting;

import com.zalritia.voting.comm.IEISerialComm;
import com.zalritia.voting.comm.OpenPortFailException;
import com.zalritia.voting.comm.ReceiverCommException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for receiver communication. Arbitrates use of the serial port
 * among receiver data processors.
 */
public abstract class ReceiverComm
{
   public static final EIReceiverDeliveryMode DELIVERY_MODE_TMA =
      EIReceiverDeliveryMode.TMA;
   public static final EIReceiverDeliveryMode DELIVERY_MODE_SMA =
      EIReceiverDeliveryMode.SMA;

   protected static final int PORT_REQUEST_DETECT_RECEIVER = 1;

   /**
    * Shared event manager, used to register vote clients and handed to every processor that
    * requestToUsePort creates.
    */
   protected ReceiverEventMgr m_receiverEventMgr =
      ReceiverEventMgr.instance();

   protected IEISerialComm m_commCtrl = null;

   /**
    * Head of the processor chain, with older processors reachable through getPreviousProcessor.
    * requestToUsePort and resolveCurrentProcessor replace it only while holding
    * m_currentProcessorMutex.
    */
   private ReceiverDataProcessor m_currentProcessor = null;

   /**
    * Lock for the processor chain. Java monitors are reentrant, so requestToUsePort can call
    * resolveCurrentProcessor while already holding it.
    */
   protected Object m_currentProcessorMutex = new Object();

   /*******************************************************************************
    * Milliseconds to sleep between checks while waiting for a
    * non-interruptible processor
    ******************************************************************************/
   protected int m_nMSToWaitForCurrentNonInterruptibleToFinish = 10;
   /**
    * TRANSMIT_TIMEOUT_MS
    * transmit timeout in milliseconds.
    */
   public static final int TRANSMIT_TIMEOUT_MS = 2000;

   /**
    * UNKNOWN_CHANNEL
    * Channel value used when the channel number is unknown.
    */
   public static final int UNKNOWN_CHANNEL = -1;

   protected abstract boolean startVoting(IVoteClient client)
      throws ReceiverCommException, InterruptionOfReceiverDetectionException;

   protected abstract void stopVoting();

   protected abstract void setPadIDAddressPairs(PadIDAddressPair[] pairs);

   /**
    * detectReceiver
    * Detects receiver on the given channel
    * @param channelNum integer value indicating channel of receiver to match
    */
   public abstract ReceiverTypes detectReceiver(int channelNum);

   /**
    * detectReceiver
    * Detects receiver on the given port
    */
   public abstract ReceiverTypes detectReceiver(String strPort);


   public abstract boolean isVoting();

   /**
    * The client is registered before startVoting runs, so it is already listed for vote events
    * when voting begins.
    */
   public boolean enableVoting(IVoteClient client) throws ReceiverCommException,
      InterruptionOfReceiverDetectionException
   {
      m_receiverEventMgr.addOnVoteEvent(client);
      return startVoting(client);
   }

   public void disableVoting(IVoteClient client)
   {
      m_receiverEventMgr.removeOnVoteEvent(client);
      // Voting stops only when no client is left, so removing one of several clients leaves the
      // others voting.
      if (m_receiverEventMgr.getVoteClientCount() == 0)
      {
         stopVoting();
      }
   }

   public abstract boolean waitForVotingToStop(int nSecondsTimeout);

   /**
    * Waits up to the given number of seconds for the port to open.
    */
   public boolean waitForPortToOpen(int nSeconds)
   {
      long start = System.currentTimeMillis();
      // Converts the timeout to milliseconds: for example, 5 seconds gives 5000.
      int nMillis = nSeconds * 1000;
      // Polls every 100 ms. If the port is already open, the loop is skipped and true is returned
      // at once.
      while (!m_commCtrl.isPortOpen())
      {
         try
         {
            Thread.sleep(100);
         }
         catch (InterruptedException ex)
         {
            Logger.logExceptionInfo(ex, "Unexcepted exception");
            // Restores the thread's interrupt status, which catching the exception cleared, so
            // callers can still see the interrupt.
            Thread.currentThread().interrupt();
            return false;
         }
         // The elapsed time is checked only after a sleep, so a timeout of 0 still sleeps once,
         // and the wait can overrun the limit by up to one 100 ms step.
         if (System.currentTimeMillis() - start > nMillis)
         {
            Logger.logDiagnosticInfo("Voting",
                                     "Timed out waiting for serial port to open.");
            return false;
         }
      }
      Logger.logDiagnosticInfo("Voting", "Serial port opened.");
      return true;
   }

   /**
    * Waits up to the given number of seconds for the port to close.
    */
   public boolean waitForPortToClose(int nSeconds)
   {
      long start = System.currentTimeMillis();
      int nMillis = nSeconds * 1000;
      // Mirrors waitForPortToOpen, with the same 100 ms polling and timeout rules but waiting for
      // the port to report closed.
      while (m_commCtrl.isPortOpen())
      {
         try
         {
            Thread.sleep(100);
         }
         catch (InterruptedException ex)
         {
            Logger.logExceptionInfo(ex, "Unexcepted exception");
            Thread.currentThread().interrupt();
            return false;
         }
         if (System.currentTimeMillis() - start > nMillis)
         {
            Logger.logDiagnosticInfo("Voting",
                                     "Timed out waiting for serial port to close.");
            return false;
         }
      }
      Logger.logDiagnosticInfo("Voting", "Serial port closed.");
      return true;
   }

   protected ReceiverDataProcessor requestToUsePort(
      Class receiverDataProcessorClass) throws ReceiverCommException
   {
      Logger.logDiagnosticInfo("VotingPortReq",
                               "Received request for " +
                               receiverDataProcessorClass.getName());
      // The class is validated before the lock is taken, so a bad class is rejected without
      // waiting on the mutex.
      this.throwIfInvalidReceiverDataProcessorClass(
         receiverDataProcessorClass);
      Logger.logDiagnosticInfo("VotingPortReq",
                               "Waiting for m_currentProcessorMutex - requestToUsePort");
      synchronized (m_currentProcessorMutex)
      {
         Logger.logDiagnosticInfo("VotingPortReq",
                                  "m_currentProcessorMutex access granted - requestToUsePort");
         try
         {
            boolean fOpenPort = false;
            // Three cases: no processor means the port is opened; an interruptible processor is
            // simply stacked over; a non-interruptible processor is waited on first.
            if (m_currentProcessor != null)
            {
               if (!m_currentProcessor.isInterruptible())
               {
                  Logger.logDiagnosticInfo("VotingPortReq",
                                           "Waiting for non-interruptible processor to finish: " +
                                           m_currentProcessor.getName());
                  boolean bInterruptible = false;
                  boolean bFinished = false;
                  // State is sampled before each sleep, so even an already finished processor
                  // costs one sleep. The loop ends once the processor is finished or
                  // interruptible, and an interrupt while sleeping becomes a
                  // VotingRuntimeException.
                  do
                  {
                     bInterruptible = m_currentProcessor.isInterruptible();
                     bFinished = m_currentProcessor.isFinished();
                     try
                     {
                        Thread.sleep(getMSToWaitForCurrentNonInterruptibleToFinish());
                     }
                     catch (InterruptedException ex1)
                     {
                        throw new VotingRuntimeException(
                           "Unexpected InterruptedException while waiting for non interruptible to finish.");
                     }
                  }
                  while (!bFinished && !bInterruptible);
                  // After the wait, resolveCurrentProcessor replaces a finished current processor
                  // with its nearest unfinished predecessor, which may be null. fOpenPort was
                  // settled before the wait, so the port is not opened in this branch.
                  if (bFinished)
                  {
                     Logger.logDiagnosticInfo("VotingPortReq",
                                              "Current processor finished: " + m_currentProcessor.getName());
                  }
                  else
                  if (bInterruptible)
                  {
                     Logger.logDiagnosticInfo("VotingPortReq",
                                              "Current is now interruptible: " + m_currentProcessor.getName());
                  }
                  // cull through list of finished d.p.
                  resolveCurrentProcessor();
               }
               else
               {
                  // No waiting here: the new processor is pushed on top, and the current one
                  // becomes its previous processor.
                  Logger.logDiagnosticInfo("VotingPortReq",
                                           "Interrupting processor: " + m_currentProcessor.getName());
               }
            }
            else
            {
               Logger.logDiagnosticInfo("VotingPortReq",
                                        "No prior processor in place");
               fOpenPort = true;
            }
            ReceiverDataProcessor currRequest = null; // new processor
            try
            {
               // Needs an accessible no-argument constructor. Instantiation and access failures
               // are rethrown as VotingRuntimeException, which the outer catch then handles.
               currRequest = (ReceiverDataProcessor) receiverDataProcessorClass.
                  newInstance();
            }
            catch (InstantiationException ex3)
            {
               throw new VotingRuntimeException(
                  "Unexcepted InstantiationException trying to instantiate " +
                  receiverDataProcessorClass.getName());
            }
            catch (IllegalAccessException ex3)
            {
               throw new VotingRuntimeException(
                  "Unexcepted IllegalAccessException trying to instantiate " +
                  receiverDataProcessorClass.getName());
            }
            currRequest.setReceiverEventMgr(m_receiverEventMgr);
            currRequest.setReceiverComm(this);
            // setPreviousProcessor also records the new processor as the interrupting processor of
            // the old one, linking the chain both ways.
            currRequest.setPreviousProcessor(m_currentProcessor);
            // The new processor becomes current before the port is opened, so if openCommPort
            // throws, the catch blocks below reset the head to null.
            m_currentProcessor = currRequest;
            if (fOpenPort)
            {
               Logger.logDiagnosticInfo("VotingPortReq",
                                        "Attempting to open serial port");
               openCommPort();
            }
            if (m_currentProcessor != null)
            {
               Logger.logDiagnosticInfo("VotingPortReq",
                                        "Current processor is now: " +
                                        m_currentProcessor.getName());
            }
            return m_currentProcessor;
         }
         catch (ReceiverCommException ex)
         {
            // On failure the head is cleared to null, not restored to the previous processor, so
            // the earlier chain is no longer reachable from here.
            m_currentProcessor = null;
            throw ex;
         }
         catch (RuntimeException ex2)
         {
            m_currentProcessor = null;
            Logger.logDiagnosticInfo("VotingPortReq",
                                     "RuntimeException caught: " +
                                     ex2.getClass().getName() + ": " +
                                     ex2.getMessage());
            throw ex2;
         }
      }
   }

   /**
    * Tests the superclass rather than the class itself. A class that extends ReceiverDataProcessor
    * directly passes, because its superclass is ReceiverDataProcessor. ReceiverDataProcessor
    * itself fails, because its superclass is Object. Interfaces and Object have a null superclass
    * and fail.
    */
   private void throwIfInvalidReceiverDataProcessorClass(Class
      receiverDataProcessorTypeToCheck)
   {
      // check to see if added type is a ReceiverDataProcessor
      // or whether it's a leaf of it
      boolean bReceiverDataProcClass = false;
      Class superClass = receiverDataProcessorTypeToCheck.getSuperclass();
      if (superClass != null)
      {
         bReceiverDataProcClass =
            ReceiverDataProcessor.class.isAssignableFrom(superClass);
      }
      else
      {
         bReceiverDataProcClass = false;
      }
      if (bReceiverDataProcClass)
      {
         return;
      }
      else
      {
         throw new VotingRuntimeException(
            "param must be a ReceiverDataProcessor subclass");
      }
   }

   private int getMSToWaitForCurrentNonInterruptibleToFinish()
   {
      return m_nMSToWaitForCurrentNonInterruptibleToFinish;
   }

   public abstract void openCommPort() throws OpenPortFailException;

   public boolean hasActiveDataProcessor()
   {
      return getCurrentProcessor() != null;
   }

   /**
    * Walks back past finished processors. With chain A, B, C where C is current and both C and B
    * are finished, the head becomes A; if every processor is finished it becomes null. This is
    * reached from finish, possibly on another thread, which is why it takes the mutex.
    */
   protected ReceiverDataProcessor resolveCurrentProcessor()
   {
      Logger.logDiagnosticInfo("VotingPortReq",
                               "Waiting for m_currentProcessorMutex - resolveCurrentProcessor");
      synchronized (m_currentProcessorMutex)
      {
         Logger.logDiagnosticInfo("VotingPortReq",
                                  "m_currentProcessorMutex access granted - resolveCurrentProcessor");
         while (m_currentProcessor != null && m_currentProcessor.isFinished())
         {
            ReceiverDataProcessor previousProcessor = m_currentProcessor.
               getPreviousProcessor();
            if (previousProcessor != null)
            {
               Logger.logDiagnosticInfo("VotingPortReq",
                                        "m_currRequest is finished, resolving to previous: " +
                                        previousProcessor.getName());
            }
            else
            {
               Logger.logDiagnosticInfo("VotingPortReq",
                                        "m_currRequest is finished, previous is null.");
            }
            m_currentProcessor = previousProcessor;
         }
         return m_currentProcessor;
      }
   }

   /**
    * True only while the current processor is a detection processor that has not finished.
    */
   protected boolean currentlyDetectingReceiver()
   {
      ReceiverDataProcessor processor = getCurrentProcessor();
      if (processor != null)
      {
         if (processor instanceof ReceiverDetectionProcessor)
         {
            if (processor.isFinished() == false)
            {
               return true;
            }
         }
      }
      return false;
   }

   protected void onCommOpen()
   {
      // This is the point to set the timeout to a known value.
      Logger.logDiagnosticInfo("Voting", "Setting tx timeout to " +
                               ReceiverComm.TRANSMIT_TIMEOUT_MS + " ms");
      // Sets the transmit timeout to 2000 ms on open; the next log reads it back, so any value the
      // port adjusted shows up in the log.
      m_commCtrl.setTimeoutTx(ReceiverComm.TRANSMIT_TIMEOUT_MS);
      Logger.logDiagnosticInfo("Voting", "Confirming tx timeout as " +
                               m_commCtrl.getTimeoutTx() + " ms");
   }


   /** Handles data received from the receiver while it holds the port */
   protected static abstract class ReceiverDataProcessor
   {
      /**
       * One-way flag: it is set by finish and never cleared.
       */
      private boolean m_bFinished = false;
      protected ReceiverEventMgr m_receiverEventMgr;
      private ReceiverDataProcessor m_previousProcessor;
      private ReceiverDataProcessor m_interruptingProcessor;
      protected ReceiverComm m_receiverComm;
      private long m_lSystemMillisAtFinish = 0;
      private String m_sName = this.getClass().getName();

      /**
       * Only the first call has an effect. It resolves the chain so the port returns to the
       * processor this one interrupted, then records the finish time.
       */
      public void finish()
      {
         if (m_bFinished == false)
         {
            m_bFinished = true;
            m_receiverComm.resolveCurrentProcessor();
            m_lSystemMillisAtFinish = System.currentTimeMillis();
         }
      }

      /**
       * Defaults to false, so a new request waits for this processor unless a subclass overrides
       * this.
       */
      public boolean isInterruptible()
      {
         return false;
      }

      public boolean isFinished()
      {
         return m_bFinished;
      }

      /**
       * Ok to override in inheriting classes
       */
      public void processInput(String str)
      {
      }


      /**
       * Joins the packets in list order and passes them to processInput in one call; an empty list
       * passes an empty string.
       */
      public void processPackets(ArrayList arylStr)
      {
         StringBuffer sbToProcess = new StringBuffer();
         for (Iterator i = arylStr.iterator(); i.hasNext(); )
         {
            String packet = (String) i.next();
            sbToProcess.append(packet);
         }
         processInput(sbToProcess.toString());
      }

      public void setReceiverEventMgr(ReceiverEventMgr receiverEventMgr)
      {
         m_receiverEventMgr = receiverEventMgr;
      }

      public ReceiverDataProcessor getPreviousProcessor()
      {
         return m_previousProcessor;
      }

      /**
       * A null previous processor marks the bottom of the chain, where no back link is set.
       */
      public void setPreviousProcessor(
         ReceiverDataProcessor previousProcessor)
      {
         m_previousProcessor = previousProcessor;
         if (m_previousProcessor != null)
         {
            m_previousProcessor.setInterruptingProcessor(this);
         }
      }

      public ReceiverDataProcessor getInterruptingProcessor()
      {
         return m_interruptingProcessor;
      }

      private void setInterruptingProcessor(ReceiverDataProcessor
                                            interruptingProcessor)
      {
         m_interruptingProcessor = interruptingProcessor;
      }

      /**
       * Returns 0 while the processor is unfinished; after finish, returns the time elapsed since
       * the finish time was recorded.
       */
      public long getMillisSinceFinished()
      {
         if (m_bFinished)
         {
            return System.currentTimeMillis() - m_lSystemMillisAtFinish;
         }
         else
         {
            return 0;
         }
      }

      public String getName()
      {
         return m_sName;
      }

      public void setName(String name)
      {
         m_sName = name;
      }

      public void setReceiverComm(ReceiverComm commControllerInUse)
      {
         m_receiverComm = commControllerInUse;
      }
   }

   protected static abstract class ReceiverDetectionProcessor extends
      ReceiverDataProcessor
   {
      /**
       * Created lazily and never cleared, so it holds all input received since this processor was
       * created.
       */
      private StringBuffer m_sbInput;

      /*** ABSTRACT METHOD ***/
      public abstract boolean responseConfirmsReceiverDetection(String
         strDetectReplyFromReceiver);

      /**
       * Each call tests the whole accumulated text, so a reply split across several calls is still
       * recognised once its last part arrives.
       */
      public void processInput(String strInput)
      {
         if (m_sbInput == null)
         {
            m_sbInput = new StringBuffer();
         }
         m_sbInput.append(strInput);
         String strMostRecentInput = m_sbInput.toString();
         if (responseConfirmsReceiverDetection(strMostRecentInput))
         {
            notifyWaitingReceiverDetectMethod();
         }
      }

      /**
       * The method is synchronized because notify needs the processor's monitor. finish runs first
       * so that a thread woken from wait on this processor sees it as finished.
       */
      public synchronized void notifyWaitingReceiverDetectMethod()
      {
         finish();
         notify();
      }
   }
   protected IEISerialComm getSerialCommInstance()
   {
      return m_commCtrl;
   }

   public abstract int getMaxPadsSupported();
   public abstract ReceiverVersion getReceiverVersion();

   /**
    * Reads the head without taking m_currentProcessorMutex.
    */
   protected ReceiverDataProcessor getCurrentProcessor()
   {
      return m_currentProcessor;
   }
}
