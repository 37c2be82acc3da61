package com.zalritia.voting;

/**
 * Data container class used to pass information from the base communication
 *	class to the derived classes.
 * 
 * m_sGenericPadIdentifier is set equal to m_sPadSerialNumber in serial
 *  number mode and m_nPadID otherwise.
 */
public class EIResponseNew 
{
	public EIResponseNew(
		String sVote,
		String sPadSerialNumber,
		int nQuestionNumber,
		int nPadID,
		byte byMode,
		boolean bUseSerialNumber
		)
	{
		m_sVote = sVote;
		m_nVoteCode = this.convertNumericResponse(sVote);
		m_sPadSerialNumber = sPadSerialNumber;
		m_nQuestionNumber = nQuestionNumber;
		m_nPadID = nPadID;
		m_byMode = byMode;
		if(bUseSerialNumber)
		{
			m_sGenericPadIdentifier = m_sPadSerialNumber;	
		}
		else
		{
			m_sGenericPadIdentifier = String.valueOf(m_nPadID);
		}
	}  




	/**
	 * useful for debugging purposes.
	 * @return String single line dump of all data of note, deliminator is ", ".
	 */
	public String dump()
	{
		StringBuffer sbReturn = new StringBuffer();
		
		sbReturn.append(
			"m_sVote=" 
  			+
  			m_sVote
  			+ 
  			", "
  			+
  			"m_nVoteCode=" 
  			+ 
  			m_nVoteCode
  			+ 
  			", "
  			+
  			"m_sPadSerialNumber=" 
  			+ 
  			m_sPadSerialNumber
  			+ 
  			", "
  			+
  			"m_nQuestionNumber=" 
  			+ 
  			m_nQuestionNumber
  			+ 
  			", "
  			+
  			"m_PadID=" 
  			+ 
  			m_nPadID
  			+ 
  			", "
  			+
  			"m_byMode=" 
  			+ 
  			m_byMode
  			+ 
  			", "
  			+
  			"m_sGenericPadIdentifier=" 
  			+ 
  			m_sGenericPadIdentifier
  			);
  			
			// dump each attribute
			for(int i=0; i<m_padAttributes.length; i++)
			{
				IPadAttribute ipad = m_padAttributes[i];
				sbReturn.append(", " + ipad.dump());
			}
		
		return sbReturn.toString();
	}





	/**
	 * convert a single character string to its numeric vote value
	 *  if possible, else return 99.
	 * 
	 * @param sInput to test.
	 * 
	 * @return numeric vote value or OUT_OF_RANGE.
	 */
	public int convertNumericResponse(String sInput)
	{
		int nReturn = OUT_OF_RANGE;
		String sTemp = sInput.trim();

		// basic rules
		if(sTemp.length()==1)
		{
			char cChar = sTemp.charAt(0);

			// alpha response?
			if( (cChar >= 'A' && cChar <= 'K') )
			{
				try
				{
					nReturn = 
						Integer.valueOf(
						// convert to the string value
							EIFleetwoodK12RFAnswerMap.mapK12RFAlphaToNumeric(sTemp)
							);
				}
				catch(NumberFormatException e)
				{
					// keep OUT_OF_RANGE
				}

			}
			else
			{
				// number response
				if( cChar >= '0' && cChar <= '9' )
				{
					if( cChar == '0' )
					{
						nReturn = 10;
					}
					else
					{
						// '1'..'9' map to 1..9
						nReturn = cChar - '1' + 1;
					}
				}
			}

		}

		return nReturn;
	}



	/**
	 * @return m_sPadSerialNumber, serial number of the item sending us this response
	 */
	public final String getPadSerialNumber()
	{
		return m_sPadSerialNumber;
	}



	/**
	 * Numeric vote value. Ordinarily this is a simple numeric response,
	 *  1 to 10. Note that the convertNumericResponse() method can return
	 * OUT_OF_RANGE indicating that other information must be examined,
	 * typically this is a string response.
	 * @return value representing the vote.
	 */
	public final int getVoteCode()
	{
		return m_nVoteCode;
	} 



	/**
	 * set accessor so derived classes can update the vote value
	 */
	public final void setVoteCode(int nVoteCode)
	{
		m_nVoteCode = nVoteCode;
	}


	/**
	 * alpha value of the response.  Do not use this value for comparison
	 * purposes, use the value returned by getVoteCode().
	 */
	public final String getVote()
	{
		return m_sVote;
	} 


	/**
	 * set accessor so derived classes can update the alpha vote value.
	 * null is stored as an empty string.
	 */
	public final void setVote(String sVote)
	{
		if(null == sVote)
		{
			m_sVote = "";
		}
		else
		{
			m_sVote = sVote;
		}
	}





	/**
	 * access for the question number of this response.
	 * @return m_nQuestionNumber data element
	 */
	public final int getQuestionNumber(  )
	{
		return m_nQuestionNumber;
	}

	/**
	 * @return m_nPadID, id of the item sending us this response
	 */
	public final int getPadID( )
	{
		return m_nPadID;
	}


	public final byte getMode( )
	{
		return m_byMode;
	}



	/**
	 * set accessor for the directive, default is 0
	 * @param by directive for this response, 0 means no directive
	 */
	public final void setDirective(byte by)
	{
		Logger.logDiagnosticInfo(
			"Voting", 
			"directive " 
			+ 
			by
			+ 
			" found"
			);

	   Logger.logDiagnosticInfo(
		  "Voting", 
		  "setting EIResponseNew directive: "
		  + 
		  String.valueOf(by)
		  );
   
	   m_byDirective = by;
	}

	/**
	 * accessor for the directive value, the default is 0 or 
	 * no directive.
	 * @return m_byDirective the directive value for this response.
	 */
	public final byte getDirective( )
	{
		return m_byDirective;
	}


	/**
	 * set accessor for the join confirmation flag, default is false.
	 */
	public final void setJoinConfirmation(boolean bFlag)
	{
		Logger.logDiagnosticInfo(
			"Voting", 
			"setting EIResponseNew join confirmation: "
			+ 
			String.valueOf(bFlag)
			);

		m_bJoinConfirmation = bFlag;
	}

	/**
	 * accessor for the join confirmation flag, the default is false.
	 * @return m_bJoinConfirmation the join confirmation flag for this response.
	 */
	public final boolean getJoinConfirmation( )
	{
		return m_bJoinConfirmation;
	}





	/**
	 * if using a serial number then it returns the same value as 
	 * getPadSerialNumber(), else getPadID().
	 */
	public String getGenericPadIdentifier()
	{
		return m_sGenericPadIdentifier;
	}

	
	/**
	 * added to support the id->address map feature.
	 */
	void setPadID( int nPadID )
	{
		m_nPadID = nPadID;
	}
	
	

	/**
	 * object in a known state 
	 * @return EIResponseNew
	 */
	public static EIResponseNew sampleUnitTestInstance()
	{
		return new EIResponseNew("1", "123", 1, 1, (byte)0, false);
	}



	public void setGenericPadIdentifier(String sGenericPadIdentifier)
	{
		m_sGenericPadIdentifier = sGenericPadIdentifier;
	}

   public boolean equals(Object obj)
   {
	   return super.equals(obj);
   }
   
   public boolean dataEqualTo(EIResponseNew resp)
   {
   		boolean bEqual =
   			(this.m_nVoteCode == resp.getVoteCode())
   			&&
   			(this.m_nPadID == resp.getPadID())
   			&&
			(this.m_sPadSerialNumber.equals(resp.getPadSerialNumber()))
			&&
			(this.m_sVote.equals(resp.getVote()))
			&&
   			(this.m_nQuestionNumber == resp.getQuestionNumber())
   			&&
   			(this.m_byMode == resp.getMode())
   			&&
   			(this.m_byDirective == resp.getDirective())
   			&&
   			(this.m_sGenericPadIdentifier.equals(resp.getGenericPadIdentifier()))
   			&&
   			(this.m_bJoinConfirmation == resp.getJoinConfirmation())
  			&&
			(this.attributesEqualTo(resp));
   		
   		return bEqual;
   }
   
   private boolean attributesEqualTo(EIResponseNew resp)
   {
   		boolean bEqual = 
   			(this.m_padAttributes.length == resp.getPadAttributes().length);
   			
   		if( bEqual )
   		{
   			// attributes must match in type and data, element by element
   			for(int i=0; i<this.m_padAttributes.length; i++)
   			{
   				IPadAttribute thisPadAttrib = this.m_padAttributes[i];
   				IPadAttribute passedPadAttrib = resp.getPadAttributes()[i];
   				
   				bEqual = (thisPadAttrib.getClass() == passedPadAttrib.getClass());
   				if(!bEqual)
   				{
   					return bEqual;
   				}
   				
   				bEqual = (thisPadAttrib.dataEqualTo(passedPadAttrib));
   				if(!bEqual)
   				{
   					return bEqual;
   				}
   			}

   		}
   		
   		return bEqual;

   }


	public void addPadAttribute(IPadAttribute attrib)
	{
		IPadAttribute array[] = new IPadAttribute[m_padAttributes.length + 1];
		// move the attributes
		System.arraycopy(m_padAttributes, 0, array, 0, m_padAttributes.length);
		// link the new array
		m_padAttributes = array;
		// add the new attribute
		m_padAttributes[m_padAttributes.length-1] = attrib; 
	}
	
	public IPadAttribute[] getPadAttributes()
	{
		return m_padAttributes;
	}
	
	
	private int m_nVoteCode = 0;
    private int m_nPadID = 0;
    
    // serial number of the device
    private String m_sPadSerialNumber = "";
    
    // "1", "2", "3": The actual text of the response.
    private String m_sVote = "";
    // question number
    private int m_nQuestionNumber = 0;
    // an associated Mode value
	private byte m_byMode = -1;    
    
	private byte m_byDirective = 0;
	private boolean m_bJoinConfirmation = false;
	// serial number or pad id, depending on mode
	private String m_sGenericPadIdentifier;

	private IPadAttribute m_padAttributes[] = new IPadAttribute[0];

    
	protected final static int	
		DEC_QUES_NUM = 7,
		INC_QUES_NUM = 8,
		BEGIN_AUTO_INCREMENT = 6
	    ;

	public final static int	OUT_OF_RANGE = 99;
}
