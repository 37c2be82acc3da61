/*
 * Keeps one shared set of listener lists and fans receiver events out to them: votes, join
 * progress, join requests and errors. The lists hold vote listeners, join observers and join
 * request listeners. Any exception a listener throws during a notification is sent to the error
 * path, which tells every distinct voting or joining client and logs any failures there. The last
 * join event is remembered, and each join observer added later gets a copy of it at once. Callers
 * reach the manager through instance(), which creates it lazily.
 */
package com.zalritia.voting;

import java.util.Vector;

/**
 * Manages notification of vote and join events, independently of what implementation is 
 * used to communicate with the receiver.
 */
public class ReceiverEventMgr 
{
    private Vector m_vVotingClients = new Vector();
    private Vector m_vJoiningClients = new Vector();
    private Vector m_vJoinRequestListeners = new Vector();
    /**
     * Created lazily by instance(); dropAllClientsAndReset clears it, so the next instance() call
     * builds a manager with empty lists and fresh default join data.
     */
    private static ReceiverEventMgr m_instance = null;
    /**
     * Starts from the receiver settings and is replaced by each notifyClientsOfJoin, so it is what
     * new join observers are sent on attach.
     */
    protected OnJoinEventData m_lastJoinEventData = defaultJoinEventData();

    protected ReceiverEventMgr() {}

    public static ReceiverEventMgr instance() 
    {
        if(null == m_instance) 
        {
            m_instance = new ReceiverEventMgr();
        }
        return m_instance;
    }
    
    /**
     * Callers that still hold the old manager keep its listeners; only later instance() calls see
     * the new one.
     */
    protected static void dropAllClientsAndReset()
    {
        m_instance = null;
    }

    /**
     * A single try wraps the whole loop, so if one listener throws, the listeners after it do not
     * get this vote.
     */
    public void notifyClientsOfVote(EIResponseNew[] respArray)
    {
        try
        {
            for (int i=0; i < m_vVotingClients.size(); i++)
            {
                IVoteListener client = (IVoteListener)m_vVotingClients.elementAt(i);
                client.onVote(respArray);
            }    
        } 
        catch (Exception ex)
        {
            notifyClientsOfResponseError(ex);
        }
    }

    /**
     * An empty client list only logs the exception, so errors are never silently dropped.
     */
    public void notifyClientsOfResponseError(Exception ex)
    {
        Vector clients = getUniqueClientList();
        if (clients.size() == 0)
        {
            Logger.logExceptionInfo(ex, "notifyClientsOfResponseError and no clients to receive the exception");
        }

        for (int i=0; i < clients.size(); i++)
        {
            Object  client = clients.elementAt(i);
            // Because of the else-if, a client that implements both interfaces gets only the
            // IVoteListener callback.
            if (client instanceof IVoteListener)
            {
                try
                {
                    ((IVoteListener)client).onResponseError(ex);
                }
                catch (Exception unhandled)
                {
                    Logger.logExceptionInfo(unhandled, 
                         "Uncaught exception returned from IVoteListener.onResponseError, class name: " + client.getClass().getName());
                }
            }
            else if (client instanceof IJoinObserver)
            {
                try
                {
                    ((IJoinObserver)client).onResponseError(ex);
                }
                catch (Exception unhandled)
                {
                    Logger.logExceptionInfo(unhandled, 
                         "Uncaught exception returned from IJoinObserver.onResponseError, class name: " + client.getClass().getName());
                }
            }
        }
    }

    /**
     * Returns a list of clients, with no duplicates between the voting 
     * and joining clients.     
     */
    Vector getUniqueClientList()
    {
        // Voting clients come first, then joining clients not already present, so an object
        // registered in both lists is notified once.
        Vector allClients = new Vector();
        
        for (int i=0; i < m_vVotingClients.size(); i++)
        {
            allClients.addElement(m_vVotingClients.elementAt(i));
        }
        for (int i=0; i < m_vJoiningClients.size(); i++)
        {
            Object  client = m_vJoiningClients.elementAt(i);
            if ( ! allClients.contains(client))
            {
                allClients.addElement(client);
            }
        }
        return allClients;
    }

    public void notifyClientsOfJoin(OnJoinEventData joinEventData)
    {
        // Stored before the loop, so the newest data is kept even if an observer throws during
        // delivery.
        m_lastJoinEventData = joinEventData;
        for (int i=0; i < m_vJoiningClients.size(); i++)
        {
            // Each observer is called through notifyClientOfJoin with its own try, so one failing
            // observer does not stop the rest, unlike start and stop.
            notifyClientOfJoin((IJoinObserver)m_vJoiningClients.elementAt(i),joinEventData);
        }
    }

    public void notifyClientsOfJoinStarted()
    {
        try
        {
            for (int i=0; i < m_vJoiningClients.size(); i++)
            {
                IJoinObserver client = (IJoinObserver)m_vJoiningClients.elementAt(i);
                client.onJoinStarted();
            }
        }
        catch (Exception ex)
        {
            notifyClientsOfResponseError(ex);
        }
    }

    public void notifyClientsOfJoinStopped()
    {
        try
        {
            for (int i=0; i < m_vJoiningClients.size(); i++)
            {
                IJoinObserver client = (IJoinObserver)m_vJoiningClients.elementAt(i);
                client.onJoinStopped();
            }
        }
        catch (Exception ex)
        {
            notifyClientsOfResponseError(ex);
        }
    }


    private void notifyClientOfJoin(IJoinObserver client, OnJoinEventData joinEventData)
    {
        try
        {
            client.onJoin(joinEventData);
        }
        catch (Exception ex)
        {
            notifyClientsOfResponseError(ex);
        }
    }

    /**
     * A null request is ignored, and listeners are not notified.
     */
    public void notifyClientsOfJoinRequest(JoinRequest req)
    {
        if (req == null)
            return;
        
        try
        {
            for (int i=0; i < m_vJoinRequestListeners.size(); i++)
            {
                ((IJoinRequestListener)m_vJoinRequestListeners.elementAt(i)).onRequest(req);
            }
        }
        catch (Exception ex)
        {
            notifyClientsOfResponseError(ex);
        }
    }
            


    public void addOnVoteEvent(IVoteListener client)
    {
        if (! m_vVotingClients.contains(client))
            m_vVotingClients.addElement(client);
    }

    /**
     * Defaults to false, which gives each class at most one join observer.
     */
    private boolean m_allowDuplicateJoinObservers;
    public void addOnJoinEvent(IJoinObserver client)
    {
    	if (!m_allowDuplicateJoinObservers)
        {
            // drop any observer of the same class before adding the new one
            for (int index = 0; index < m_vJoiningClients.size(); index++)
            {
                IJoinObserver current = (IJoinObserver)m_vJoiningClients.elementAt(index);
                // Matching is by class name, so re-adding the same instance replaces it, and a new
                // object of the same class evicts the old one.
                if (current.getClass().getName().equals(client.getClass().getName()))
                {
                    removeOnJoinEvent(current);
                    // removeElement shifts later elements left, so the index steps back to check
                    // the element that moved into this slot; for example, [A1, B, A2] plus A3
                    // leaves [B, A3].
                    index--;
                }
            }
        }
        
        m_vJoiningClients.addElement(client);
        // The list is changed before replay, so the new observer is already registered if its
        // onJoin causes further notifications.
        if (m_lastJoinEventData != null)
        {
            notifyNewClientAttached(client, m_lastJoinEventData);
        }
    }
    
    public void addOnJoinRequestEvent(IJoinRequestListener client)
    {
        if ((client != null) && ! m_vJoinRequestListeners.contains(client))
            m_vJoinRequestListeners.addElement(client);
    }

    private void notifyNewClientAttached(IJoinObserver client, OnJoinEventData joinEventData)
    {
        // A copy is sent so that clearing the response does not change the stored data that later
        // observers get.
        OnJoinEventData dup = joinEventData.dup();
        dup.setResponse(null);                           // don't want an old join response to the new client
        
        notifyClientOfJoin(client, dup);
    }

    public void removeOnVoteEvent(IVoteListener client)
    {
        m_vVotingClients.removeElement(client); 
    }

    public void removeOnJoinEvent(IJoinObserver client)
    {
        m_vJoiningClients.removeElement(client);
    }
    
    public void removeOnJoinRequestEvent(IJoinRequestListener client)
    {
        m_vJoinRequestListeners.removeElement(client);
    }

    public int getVoteClientCount()
    {
        return m_vVotingClients.size();
    }
    
    public int getJoinObserverCount()
    {
        return m_vJoiningClients.size();
    }
    
    public int getJoinRequestObserverCount()
    {
        return m_vJoinRequestListeners.size();
    }

    /**
     * With no receiver settings registered, the base channel and joined count are both 0, and the
     * middle argument is always 0.
     */
    protected static OnJoinEventData defaultJoinEventData()
    {
        int baseChannel = 0;
        int numJoined = 0;
        
        IReceiverSettings settings = ReceiverServices.getReceiverSettings();
        if (settings != null)
        {
            baseChannel = settings.getBaseChannel();
            numJoined   = settings.getNumJoined(); 
        }
        
        return new OnJoinEventData(baseChannel, 0, numJoined);
    }
    
    /**
     * Counts only the join observers that also implement IJoinClient, while getJoinObserverCount
     * counts all of them.
     */
    public int getJoinClientCount()
    {
        int count = 0;
        for (int index = 0; index < m_vJoiningClients.size(); index++)
        {
            if (m_vJoiningClients.elementAt(index) instanceof IJoinClient)
            {
                count++;
            }
        }
        return count;
    }
    
    public String dumpJoinObservers()
    {
        // The result keeps a trailing separator, for example "{A, B, }", and an empty list gives
        // "{}".
        String clients = "{";
        for (int index = 0; index < m_vJoiningClients.size(); index++)
        {
            Object observer = m_vJoiningClients.elementAt(index);
            clients += observer.getClass().getName() + ", ";
        }
        clients += "}";
        return clients;
    }

	/**
	 * @return the duplicate join observer allowed flag  
	 */
	public boolean getAllowDuplicateJoinObservers() {
		return m_allowDuplicateJoinObservers;
	}

	/**
	 * Sets the duplicate join observer allowed flag.
	 * @param allowDuplicateJoinObservers the new flag value
	 */
	public void setAllowDuplicateJoinObservers(boolean allowDuplicateJoinObservers) {
		m_allowDuplicateJoinObservers = allowDuplicateJoinObservers;
	}

}
