package com.zalritia.voting;

/** Wraps the receiver types (Infrared, K-12 RF and other varieties of RF devices)
    together with their associated communication control class.
*/
public class ReceiverTypes
{
	/** The infrared receiver type. */
	public final static ReceiverTypes INFRARED =
		new ReceiverTypes(   false, EIKenkaCommCtrl.class,              "Infrared Receiver",  2, false, false, false);

	/** The K-12 RF receiver type. */
	public final static ReceiverTypes K12RF =
		new ReceiverTypes(   true,  EIFleetwoodK12CommCtrl.class,       "K-12 RF Receiver",   3, false,  false, false);

	/** The HE RF receiver type. */
	public final static ReceiverTypes HERF =
		new ReceiverTypes(   true,  EIFleetwoodHECommCtrl.class,        "HE RF Receiver",    4, true, false, false);

    /** The Gen2 RF receiver type. */
    public final static ReceiverTypes GEN2RF =
        new ReceiverTypes(   true,  EIFleetwoodHECommCtrl.class,        "Gen2 RF Receiver",   5, true, true,
            true);

	/** Contains all of the known receiver types. */
	public final static ReceiverTypes[] ALL = {
		ReceiverTypes.INFRARED,
		ReceiverTypes.K12RF,
		ReceiverTypes.HERF,
        ReceiverTypes.GEN2RF};

	private boolean m_bIsRF;
	private Class m_receiverCommClass;
	private String m_sDescription;
	private int m_nID;
	private boolean m_bRequiresSerialNumberPadJoining;
	private boolean m_bSupportsMixedAlphaNumericModeQuestions;
	private boolean m_bRequiresRTSCTS;

	private ReceiverTypes(boolean bIsRF, Class receiverCommClass,
		String sDescription, int nID, boolean bRequiresSerialNumberPadJoining,
		boolean bSupportsMixedAlphaNumericModeQuestions, boolean bRequiresRTSCTS)
	{
		m_bIsRF = bIsRF;
		m_receiverCommClass = receiverCommClass;
		m_sDescription = sDescription;
		m_nID = nID;
		m_bRequiresSerialNumberPadJoining = bRequiresSerialNumberPadJoining;
		m_bSupportsMixedAlphaNumericModeQuestions = bSupportsMixedAlphaNumericModeQuestions;
		m_bRequiresRTSCTS = bRequiresRTSCTS;
	}

	/** Returns true if the receiver is an RF receiver. */
	public boolean isRF() { return m_bIsRF; }

	/** Returns the class of the receiver communication control for this type. */
	public Class getReceiverCommClass() { return m_receiverCommClass; }

	/** Returns the descriptive string for the receiver type. */
	public String toString() {
		return m_sDescription;
	}

	public static ReceiverTypes getReceiverType(int nType)
	{
		for (int i = 0; i < ReceiverTypes.ALL.length; i++)
		{
			ReceiverTypes rt = ReceiverTypes.ALL[i];
			if (rt.getID() == nType) return rt;
		}
		throw new VotingRuntimeException("Unknown int type: " + nType);
	}

	public static int getReceiverIntType(ReceiverTypes receiverType)
	{
		return receiverType.getID();
	}

	/** Returns the unique ID of this receiver type. */
	public int getID()
	{
		return m_nID;
	}

	public boolean supportsSerialNumberPadJoining()
	{
		return m_bRequiresSerialNumberPadJoining;
	}

	public boolean supportsMixedAlphaNumericModeQuestions() {
		return m_bSupportsMixedAlphaNumericModeQuestions;
	}

	public boolean requiresRTSCTS()
	{
		return m_bRequiresRTSCTS;
	}
}
