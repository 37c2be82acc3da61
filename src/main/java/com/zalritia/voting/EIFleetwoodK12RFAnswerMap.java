/*
 * Converts an answer made of digits, '.', '-' and letters into a numeric answer. Each letter is
 * replaced through the two-column ALPHA_TO_NUM_MAP, matched on its upper-case form. The input is
 * trimmed first, and null or empty input is returned as given.
 */
package com.zalritia.voting;

public class EIFleetwoodK12RFAnswerMap
{
	public static String mapK12RFAlphaToNumeric(String strAnswer)
	{
		if (strAnswer == null || strAnswer.length() == 0)
		{
			return strAnswer;
		}

		String strAlpha = "";
		String strConvertedAnswer = strAnswer.trim();
		boolean bSingleAlpha = false;

		// The mapped answer is used only if every character is a digit, '.',
		// '-' or a mappable letter, and at least one letter was mapped.
		StringBuffer sb = new StringBuffer(strConvertedAnswer);
		for (int i = 0; i < sb.length(); i++)
		{
			char chAnswer = sb.charAt(i);
			char chModifiedAnswer = chAnswer;
			if (Character.isLetter(chAnswer))
			{
				chModifiedAnswer = Character.toUpperCase(chAnswer);
				char chCompareAnswer = 0;
				boolean bAlphaMapped = false;
				for (int j=0; j<PacketCreatorMultiCharK12.ALPHA_TO_NUM_MAP.length; j++)
				{
					chCompareAnswer = PacketCreatorMultiCharK12.ALPHA_TO_NUM_MAP[j][0];					
					if (chCompareAnswer == chModifiedAnswer)
					{
						// substitute mapped alpha
						sb.setCharAt(i, PacketCreatorMultiCharK12.ALPHA_TO_NUM_MAP[j][1]);
						bAlphaMapped = true;
						bSingleAlpha = true;
						break;
					}
				}
				// A letter that has no row in the map stops the scan, and the trimmed original is
				// returned.
				if (!bAlphaMapped)
				{
					bSingleAlpha = false;
					break;
				}
			}
			else
			{
				// Any other character, such as a space inside the answer, also stops the scan and
				// leaves the trimmed original.
				if (!Character.isDigit(chAnswer) && chAnswer != '.' &&
					chAnswer != '-')
				{
					// don't process
					bSingleAlpha = false;
					break;
				}
			}
		}

		String strConverted;
		// Without a mapped letter, the answer is returned as trimmed without parsing; for example,
		// "4.5" comes back unchanged.
		if (bSingleAlpha)
		{
			strConverted = sb.toString();
			try
			{
				// The mapped text must parse as a float. If it does not, for example because it
				// has two '.' characters, a VotingRuntimeException is thrown instead of a value
				// being returned.
				Float.valueOf(strConverted);
			}
			catch (NumberFormatException nfe)
			{
				throw new VotingRuntimeException("Internal error: unable to convert answer <" + strConvertedAnswer + "> into valid numeric answer");
			}
		}
		else
		{
			strConverted = strConvertedAnswer;
		}
		return strConverted;
	}
}
