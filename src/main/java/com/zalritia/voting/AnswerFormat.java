package com.zalritia.voting;

/**
 * Answer format (alphabetic or numeric) reported as a pad attribute.
 */

public class AnswerFormat implements IAnswerFormat {

	public static final AnswerFormat ALPHA = new AnswerFormat("ALPHA");
	public static final AnswerFormat NUMERIC = new AnswerFormat("NUMERIC");
	private String m_sDescription;

	static {
		//sanity check to ensure the two static AnswerFormat objects
		//are told apart and each equals itself
		if(ALPHA.dataEqualTo(NUMERIC)) {
			throw new RuntimeException("ALPHA instance reporting same as NUMERIC instance");
		}
		if(NUMERIC.dataEqualTo(ALPHA)) {
			throw new RuntimeException("NUMERIC instance reporting same as ALPHA instance");
		}
		if(!ALPHA.dataEqualTo(ALPHA)) {
			throw new RuntimeException("ALPHA says it's not the same instance as itself");
		}
		if(!NUMERIC.dataEqualTo(NUMERIC)) {
			throw new RuntimeException("NUMERIC says it's not the same instance as itself");
		}
	}

	public AnswerFormat(String sDescription)
	{
		m_sDescription = sDescription;
	}

	public String toString()
	{
		return m_sDescription;
	}

	public AnswerFormat getAnswerFormat()
	{
		return this;
	}

	public String dump()
	{
		return toString();
	}

	public boolean dataEqualTo(IPadAttribute that) {
		return (this.getClass() == that.getClass() && equals(that));
	}

}
