/*
 * Controls a serial link to a response-unit base through an IEISerialComm. Outgoing directives are
 * framed as a 0x02 byte, a length byte and the directive ID, followed by qualifying bytes. The
 * timing manager is asked to keep at least 250 ms between directives. Once the port opens, the
 * controller registers itself as an incoming-data listener. Each notification drains the receive
 * buffer, turns the bytes into a hex string and hands it to the current ReceiverDataProcessor.
 * Vote processors parse that text through a lazily built ResponseBufferNew or offer packets to a
 * static packet-creator list, while subclasses supply polling, voting, configuration and
 * delivery-mode bytes.
 */
package com.zalritia.voting;

import com.zalritia.voting.comm.IEISerialComm;
import com.zalritia.voting.comm.IIncomingDataListener;
import com.zalritia.voting.comm.OpenPortFailException;
import com.zalritia.voting.comm.ReceiverCommException;
import com.zalritia.voting.comm.VotingSerialIOException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base communication controller for Fleetwood response units.
 */

public abstract class EIFleetwoodCommCtrl extends ReceiverComm implements IIncomingDataListener
{
	/**
	 * These are reported through the firmware revision getters, getReceiverVersion and
	 * getBaseChannel; resetBaseConfigData puts back these same starting values.
	 */
	protected int		m_nMajorRev = 0;
	protected int		m_nMinorRev = 0;
	protected int		m_nBaseID = -1;

	public static final int		CONST_FLEETWOOD_PAD_QUESTION_LIMIT = 999;

	protected static final int	PORT_REQUEST_DETECT_RECEIVER = 1;
	/**
	 * sendDirective passes this to the timing manager before every write, so consecutive
	 * directives are meant to be spaced at least this many milliseconds apart.
	 */
	protected static final int	MINIMUM_MSEC_DELAY_BETWEEN_DIRECTIVES = 250;

	private DirectiveTimingManager	m_timingManager = new DirectiveTimingManager();

	/**
	 * Shared by all instances. processPackets reads its response array whenever a packet creator
	 * reports a match, so it has to be set before packets are processed.
	 */
	protected static PacketCreatorMultiChar.PatchListener patchListener;

	/**
	 * Serves as the port-open flag, where -1 means closed and openCommPort sets 1 after a
	 * successful open; isPortOpen tests for any value above -1.
	 */
	protected int m_nOpenPortHandle = -1;
	/**
	 * Holds the name the port was last opened with, which openCommPort checks against the
	 * configured name to decide whether to close and reopen.
	 */
	protected String portName = null;

	private static final String	DEFAULT_COM_PORT = "COM1";

	private static final int	MS_DETECT_TX_TIMEOUT = 2000;

	protected EIResponseDupFilter m_responseFilter;

	/**
	 * Static, so every controller shares one list. addPacketCreator creates it on first use and
	 * clearPacketCreators drops it until the next add recreates it.
	 */
	private static ArrayList packetCreators;


	/**
 	 * Default constructor - should exist, but usage results in illegal state
 	 */

	protected EIFleetwoodCommCtrl()
	{
	}


	/**
 	 * Constructs a fully initialized instance of the object.
	 *
	 * @param ctrl the instance to use for the physical port I/O.  This cannot
	 *        be null!
 	 */

	public EIFleetwoodCommCtrl(IEISerialComm ctrl)
	{
		// The argument is rejected here so that later port calls can rely on m_commCtrl being set.
		if (null == ctrl)
		{
			throw new IllegalArgumentException("ctrl parameter was illegally null");
		}
		m_commCtrl = ctrl;
	}


	/**
 	 * Sends the given directive
	 *
	 * @param directive directive
 	 */

	protected void sendDirective(IFleetwoodDirective directive)
	{
		if (directive == null)
		{
			throw new IllegalArgumentException("directive instance cannot be null");
		}
		Logger.logDiagnosticInfo("Voting", "sending directive " + directive.getClass().getName());
		// Delegates to the byte overload, which writes nothing when the port is closed.
		sendDirective(directive.getID(), directive.getQualifyingBytes());
	}


	protected void sendDirective(byte directive, byte[] qualifyingBytes)
	{
		// When the port is closed, this method does nothing: there is no timing wait, no write and
		// no recorded time.
		if (isPortOpen())
		{
			m_timingManager.ensureMSecSinceMostRecentDirective(MINIMUM_MSEC_DELAY_BETWEEN_DIRECTIVES);
	
			Logger.logDiagnosticInfo("Voting", "sending directive "
				+ directive + " to serial port " + m_commCtrl.getPortName());
	
			byte[] toWrite = buildDirectiveBytes(directive, qualifyingBytes);
	
			m_commCtrl.writeBytes(toWrite);
			// The time is recorded only after the write, so the next directive's spacing counts
			// from this one, and getTimeInMillisecondsOfLastDirective reads it back per directive
			// ID.
			setTimeInMillisecondsOfLastDirective(directive);
		}
	}


	public static byte[] buildDirectiveBytes(byte directive, byte[] qualifyingBytes)
	{
		byte headerByte1 = 0x02;
		// The length counts the directive byte plus the qualifying bytes, not the two header
		// bytes. For example, stop polling is ID 2 with qualifying bytes { 2 }, giving the frame
		// 02 02 02 02. qualifyingBytes must not be null.
		byte headerByte2 = (byte)(1 + qualifyingBytes.length);

		Logger.logDiagnosticInfo("Voting", "Header bytes: "
			+ ByteUtil.toHexString(headerByte1) + ByteUtil.toHexString(headerByte2) + ByteUtil.toHexString(directive));

		Logger.logDiagnosticInfo("Voting", "Qualifying bytes: " + ByteUtil.toHexString(qualifyingBytes));

		byte[] toWrite = new byte[3 + qualifyingBytes.length];

		toWrite[0] = headerByte1;
		toWrite[1] = headerByte2;
		toWrite[2] = directive;

		for (int i=0; i<qualifyingBytes.length; i++)
		{
			toWrite[3 + i] = qualifyingBytes[i];
		}

		return toWrite;
	}


	public boolean isPortOpen()
	{
		return m_nOpenPortHandle > -1;
	}


	public abstract void startPolling();


	public final void stopPolling()
	{
		sendDirective(new BaseCommandStopPolling());
	}


	public final void sendBaseConfiguration()
	{
		sendDirective(new BaseCommandSendConfig());
	}


	public abstract boolean startVoting(IVoteClient voteClient) throws ReceiverCommException, InterruptionOfReceiverDetectionException;
	public abstract void stopVoting();


	public String getInput()
	{
		String str = convertBytesToString(getInputByteArray());

		// A null string, or one that is a lone NUL character, is treated as no input and yields an
		// empty string; anything else is logged as a hex dump and returned.
		if (null != str && (str.length() != 1 || str.charAt(0) != '\0'))
		{
			Logger.logDiagnosticInfo("Voting", "EIFleetwoodCommCtrl.getInput() returning\r\n" + getHexDump(str));
			return str;
		}
		return "";
	}


	protected abstract String getHexDump(String str);


	public byte[] getInputByteArray()
	{
		// Only the bytes already counted as buffered are read, so bytes arriving during the loop
		// stay for the next call. A count of zero gives an empty array.
		int nNumBytesArrived = m_commCtrl.getSpaceUsedInRxBuffer();

		Logger.logDiagnosticInfo("VotingPerf", "getInputByteArray nNumBytesArrived  : " + nNumBytesArrived);

		byte[] b = new byte[nNumBytesArrived];

		for(int i=0; i < nNumBytesArrived; i++)
		{
			b[i] = m_commCtrl.readByte();
		}

		Logger.logDiagnosticInfo("Voting", "EIFleetwoodCommCtrl.getInput() receiving from serial port "
			+ m_commCtrl.getPortName() + "\r\n" + ByteUtil.toHexString(b));

		return b;
	}


	public String convertBytesToString(byte[] inBytes)
	{
		return ByteUtil.toHexString(inBytes);
	}


	public void closeCommPort()
	{
		if( isPortOpen() )
		{
			Logger.logDiagnosticInfo("Voting", "Pausing 1 second before closing (prevents crashes)");
			// This blocks the calling thread for one second. An interrupt is only logged, and the
			// close still goes ahead.
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ex)
			{
				Logger.logExceptionInfo(ex, "Unexcepted exception");
			}

			Logger.logDiagnosticInfo("Voting", "Closing serial port");
			m_commCtrl.close();
			// The flag is cleared before the listener is removed, so isPortOpen reports closed at
			// once.
			m_nOpenPortHandle = -1;
			m_commCtrl.removeOnIncomingDataListener(this);
		}
	}


	public void openCommPort() throws OpenPortFailException
	{
		if (null == m_commCtrl)
		{
			throw new VotingRuntimeException("Unexpected exception: m_commCtrl is null");

		}

		Logger.logDiagnosticInfo("Voting", "In open serial port method - m_commCtrl not null");
		try
		{
			// If a port is open and the stored name is not the same String reference as the
			// configured name, the port is closed first and then reopened below.
			if ( isPortOpen() && portName != ReceiverServices.getReceiverSettings().getPortName() )
			{
				Logger.logDiagnosticInfo("Voting", "In open serial port method - closed comm port");
				closeCommPort();
			}

			if ( !isPortOpen() )
			{
				// The name is read from the settings on each open, so the port that is opened
				// follows the current configuration.
				portName = ReceiverServices.getReceiverSettings().getPortName();

				m_commCtrl.setPortName(portName);

				Logger.logDiagnosticInfo("Voting", "Attempting to open serial port " + portName);

				try
				{
					m_commCtrl.open();
					// Marks the port open; onCommOpen then registers this instance for
					// incoming-data callbacks.
					m_nOpenPortHandle = 1;

					// Ensure that the port handle returned is valid ..
					if (m_nOpenPortHandle > 0)
					{
						// Notify all listeners that the port is now open ..
						onCommOpen();
					}
					else
					{
						throw new OpenPortFailException(null, "the attempt to open the port failed to return a valid handle");
					}
				}
				catch(VotingSerialIOException sioe)
				{
					// Serial I/O failures are wrapped, so callers see only OpenPortFailException;
					// the outer catch logs it and rethrows it unchanged.
					throw new OpenPortFailException(sioe, "the attempt to open the port threw an exception");
				}
			}
		}
		catch (OpenPortFailException classSpecificExc)
		{
			Logger.logExceptionInfo(classSpecificExc, "Unexpected exception (OpenPortFailException) attempting to open serial port");
			throw classSpecificExc;
		}
	}


	protected void onCommOpen()
	{	
		super.onCommOpen();

		// The listener is added after the superclass handler runs and is removed again in
		// closeCommPort, tying data callbacks to the open port.
		m_commCtrl.addOnIncomingDataListener(this);
	}


	public abstract void configureReceiver(byte optionByte, byte resendByte) throws ReceiverCommException;


	public abstract byte configureTMAMode();
	public abstract byte configureSMAMode();


	public int getFirmwareMajorRevision()
	{
		return m_nMajorRev;
	}


	public int getFirmwareMinorRevision()
	{
		return m_nMinorRev;
	}


	protected long getTimeInMillisecondsOfLastDirective(byte directive)
	{

		return m_timingManager.getTimeInMillisecondsOfLastDirective(directive);
	}


	private void setTimeInMillisecondsOfLastDirective(byte directive)
	{

		// Set the creation time of this directive to present time
		m_timingManager.setTimeInMillisecondsOfLastDirective(directive);
	}


	/**
	 * Called through onIncomingData. Any exception from reading or parsing goes to clients as a
	 * response error instead of escaping into the serial callback. With no current processor, the
	 * input is still read, which empties the receive buffer, and is then discarded.
	 */
	public void portCtl_incomingData()
	{
		try
		{
			Logger.logDiagnosticInfo("Voting", "starting incoming data method");
			String input = getInput();

			ReceiverDataProcessor rdp = getCurrentProcessor();
			if (rdp != null)
			{
				Logger.logDiagnosticInfo("Voting", "current processor: "
					+ rdp.getName());
				rdp.processInput(input);
			}
			else
			{
				Logger.logDiagnosticInfo("Voting", "current processor: null");
			}
		}
		catch (Exception exc)
		{
			m_receiverEventMgr.notifyClientsOfResponseError(exc);
		}
	}


	public byte translateDeliveryMode(EIReceiverDeliveryMode eIDeliveryMode)
	{
		byte deliveryModeDir;
		// Only TMA and SMA are accepted, and each maps to a byte supplied by the subclass. Any
		// other value, null included, throws.
		if (eIDeliveryMode == EIReceiverDeliveryMode.TMA)
		{
			deliveryModeDir = configureTMAMode();
		}
		else
		if (eIDeliveryMode == EIReceiverDeliveryMode.SMA)
		{
			deliveryModeDir = configureSMAMode();
		}
		else
		{
			throw new IllegalArgumentException("Unknown ReceiverComm delivery mode constant: " + eIDeliveryMode);
		}
		return deliveryModeDir;
	}


	protected abstract int getMSecsBeforeAllowingDupVote();


	/**
	 * Resets the EIFleetwoodCommCtrl's base configuration data information (ReceiverVersion, baseID, etc.)
	 */
	protected void resetBaseConfigData()
	{
		m_nMajorRev = 0;
		m_nMinorRev = 0;
		m_nBaseID = -1;
	}


	public ReceiverVersion getReceiverVersion()
	{
		return new ReceiverVersion(m_nMajorRev, m_nMinorRev);
	}


	public int getBaseChannel()
	{
		return m_nBaseID;
	}


	public void onIncomingData()
	{
		portCtl_incomingData();
	}


	protected abstract EIResponseDupFilter getDuplicateResponseFilter();


	protected DirectiveTimingManager getTimingManager()
	{
		return m_timingManager;
	}


	/**
	 * Turns hex-string input into responses and passes each one, in order, to the subclass's
	 * processResponse.
	 */
	protected abstract static class ReceiverFleetwoodVoteProcessor extends ReceiverComm.ReceiverDataProcessor
	{
		protected ResponseBufferNew m_responseBuffer;
	
	
		public void processInput(String strInput)
		{

			EIResponseNew[] responses = convertStringInputToResponseInstances(strInput);
			processResponseArray(responses);
		}
	

		private void processResponseArray(EIResponseNew[] responses)
		{
			// A null or empty array does nothing.
			if (responses != null && 
				responses.length > 0)
			{
				for (int i = 0; i < responses.length; i++)
				{
					processResponse(responses[i]);
				}
			}
		}


		// Every packet is offered to all packet creators; the single shared
		// PatchListener then supplies the resulting response array.
	
	
		public void processPackets(ArrayList packetCol)
		{
			String packet;

			boolean hasMatch;
			boolean matchFound;

			for(int i=0;i<packetCol.size();i++)
			{
				packet = (String)packetCol.get(i);

				matchFound = false;
				for(Iterator iter = packetCreators.iterator(); iter.hasNext(); )
				{
					hasMatch = ((PacketCreator)iter.next()).processPacket(packet);

					// Once this is true, a later creator returning false cannot reset it, so it
					// records whether any creator matched.
					if(!matchFound)
						matchFound = hasMatch;
				}

				if(!matchFound)
				{
					Logger.logDiagnosticInfo("Voting",
						"WARNING: No packet processor found for packet: " + packet);
				}
				else
				{
					// The shared listener's responses are fetched once per matching packet, not
					// once per matching creator.
					processResponseArray(patchListener.getResponseArray());
				}
			}
		}

	
		protected EIResponseNew[] convertStringInputToResponseInstances(String strInput)
		{
			return getResponseBuffer().processResponse(strInput);
		}

		
		protected ResponseBufferNew getResponseBuffer()
		{
			// The buffer is built once per processor from getPacketCreator, and the same buffer is
			// reused for all later input.
			if (m_responseBuffer == null)
			{
				m_responseBuffer = new ResponseBufferNew(getPacketCreator());
			}
			return m_responseBuffer;
		}

	
		protected abstract PacketCreator getPacketCreator();
		
		
		protected abstract void processResponse(EIResponseNew response);
	}


	public abstract static class BaseCommand implements IFleetwoodDirective
	{
		/**
		 * Every base command uses directive ID 2. Subclasses differ only in the qualifying byte: 2
		 * to stop polling and 3 to send configuration.
		 */
		public byte getID() { return 2; }

		public abstract byte[] getQualifyingBytes();
	}


	public class BaseCommandStopPolling extends BaseCommand
	{
		public byte[] getQualifyingBytes() { return new byte[] { 2 }; }
	}


	public class BaseCommandSendConfig extends BaseCommand
	{
		public byte[] getQualifyingBytes() { return new byte[] { 3 }; }
	}

    protected void addPacketCreator(PacketCreator pc)
    {
        if(packetCreators == null)
        {
            packetCreators = new ArrayList();
        }

        // Duplicates are not checked, so a creator added twice is offered each packet twice.
        packetCreators.add(pc);
    }

    protected void clearPacketCreators()
    {
        // Because the list is static, this clears the creators for every controller.
        packetCreators = null;
    }
}
