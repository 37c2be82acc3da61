package com.zalritia.voting;

/**
 * Helpers for infrared packet text.
 */
class IRPacketUtil
{
	/** Returns the text with each CR shown as &lt;CR&gt; and each LF as &lt;LF&gt;, for log lines. */
	static String decorateCRLF(String s)
	{
		return s.replace("\r", "<CR>").replace("\n", "<LF>");
	}
}
