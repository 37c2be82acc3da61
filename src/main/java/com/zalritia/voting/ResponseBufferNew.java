/*
 * Accumulates raw response text and hands it to a PacketCreator, which parses packets starting at
 * the first unprocessed character. After each parse the index advances by the count the creator
 * reports. Every constructor requires a non-null creator.
 */
package com.zalritia.voting;

public class ResponseBufferNew
{
    private StringBuffer m_sbBuffer = new StringBuffer(MAX_BUF_SIZE);
    protected int m_nFirstUnprocessedChar = 0;
	protected PacketCreator m_packetCreator = null;
    protected final static int MAX_BUF_SIZE = 4096;

    public ResponseBufferNew(short packetType, boolean man)
    {
		onCreate(PacketCreatorFactory.create(packetType));

    }

	private void onCreate(PacketCreator packetCreator) {
		if (packetCreator == null) {
			throw new IllegalArgumentException("packet creator cannot be null");
		}
		m_packetCreator = packetCreator;
	}

	public ResponseBufferNew(PacketCreator packetCreator,boolean man)
	{
		onCreate(packetCreator);
	}

	public ResponseBufferNew(PacketCreator packetCreator)
	{
		onCreate(packetCreator);
	}

	/** Returns an array of EIResponse's derived from processing the passed in data */
	public final EIResponseNew[] processResponse(String sResp)
	{
		append(sResp);
		EIResponseNew[] responses = retrievePackets();

        if (Logger.diagnosticLoggingEnabled())
		{
			if (null != responses)
			{
                for (int index = 0; index < responses.length; index++)
				{
					String sDump = responses[index].dump();
                    Logger.logDiagnosticInfo("Voting", "New EIResponseNew. " + sDump);
				}
			}
		}

		return responses;
	}

	private final void append(String sResp)
	{
		m_sbBuffer.append(sResp);
        if (m_sbBuffer.length() > MAX_BUF_SIZE)
		{
			// Compacts once the text passes 4096 characters by dropping the already-processed
			// prefix. For example, a length of 4100 with the index at 4000 keeps the last 100
			// characters and resets the index to 0.
			String sUnProcessed = m_sbBuffer.toString().substring(m_nFirstUnprocessedChar);
            m_sbBuffer = new StringBuffer(MAX_BUF_SIZE);
			m_sbBuffer.append(sUnProcessed);
			m_nFirstUnprocessedChar = 0;
		}
	}

	private final EIResponseNew[] retrievePackets()
	{
		EIResponseNew[] packets = null;
		if (m_packetCreator != null)
		{
			packets = m_packetCreator.createPackets(m_sbBuffer, m_nFirstUnprocessedChar);
			// Advancing by the creator's processed count stops the next call from re-reading text
			// already turned into packets.
			m_nFirstUnprocessedChar += m_packetCreator.m_nNumProcessedChars;
		}

		return packets;
	}

   /**
    * Discards any pending partial-packet text along with the processed text.
    */
   public final void clear() {
		m_sbBuffer = new StringBuffer(MAX_BUF_SIZE);

		m_nFirstUnprocessedChar = 0;
	}

	void addResponseListener(IResponseListener listener) {
		this.m_packetCreator.addResponseListener(listener);
	}

}
