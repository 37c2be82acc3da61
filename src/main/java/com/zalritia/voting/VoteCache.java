/*
 * Buffers vote responses between threads: producers append batches, and a consumer drains them.
 * Every method is synchronized on the cache, so a drain copies and clears in one step, and no
 * response added meanwhile is lost or returned twice.
 */
package com.zalritia.voting;

import java.util.Vector;

public class VoteCache
{
        private Vector m_responses = new Vector();

        public synchronized void addResponsesThreadSafe(EIResponseNew[] aRes)
        {
                // A null array throws NullPointerException, while null elements are stored as they
                // are.
                for (int i = 0; i < aRes.length; i++)
                {
                        EIResponseNew res = aRes[i];
                        m_responses.addElement(res);
                }
        }

        public synchronized int getResponsesCountThreadSafe()
        {
                return m_responses.size();
        }

        public synchronized EIResponseNew[] getResponsesThreadSafe()
        {
                EIResponseNew[] aRet = new EIResponseNew[m_responses.size()];
                for (int i = 0; i < m_responses.size(); i++)
                {
                        aRet[i] = (EIResponseNew) m_responses.elementAt(i);
                }
                // Clearing here makes each response come back from exactly one drain.
                m_responses.removeAllElements();
                return aRet;
        }
}
