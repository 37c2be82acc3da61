package com.zalritia.voting;

/**
 * String utility class
 */
public class StringUtil
{
        /**
         * Empty String="".
         */
        public static final String EMPTY_STRING = "";

        /**
         * Separate the string into its components, using the separator as the delimiter.
         *
         * @param st string to split into its parts
         * @param sepr string that separates
         * @return the parts, or null if either argument is null
         */
        public static String[] split(String st, String sepr)
        {
                String[] strRet = null;
                if (st != null && sepr != null)
                {
                        //number of separators; the element count is this plus one
                        int nLength = 0;
                        //index of separator in string
                        int nIndex = st.indexOf(sepr, 0);
                        //count the separators
                        while (nIndex > -1)
                        {
                                nLength++;
                                nIndex = st.indexOf(sepr, nIndex + sepr.length());
                        }

                        //to store the offsets of the start of element substrings
                        int nStartElement = 0;

                        //array to hold the elements
                        if (nLength > 0)
                        {
                                strRet = new String[nLength + 1];
                                //get index of first occurrence of the separator
                                nIndex = st.indexOf(sepr, nStartElement);
                                //A counter for placing the next element in this array
                                int i = 0;
                                //while more separators remain
                                while (nIndex > -1)
                                {
                                        //store this element
                                        strRet[i] = st.substring(nStartElement, nIndex);
                                        i++;
                                        //set the startElement beyond this
                                        nStartElement = nIndex + sepr.length();
                                        //get the next
                                        nIndex = st.indexOf(sepr, nStartElement);
                                }
                                //store the last element which doesn't have a following sepr
                                strRet[i] = st.substring(nStartElement);
                        }

                        //if there were no separators
                        if (strRet == null)
                        {
                                //just return with the string, in a 1-long array
                                strRet = new String[]{st};
                        }
                }
                return strRet;
        }

        /**
         *
         * @param nIn value to be padded with leading characters
         * @param nLengthPad total length of resulting string
         * @return string with leading zeroes
         */
        public static String padWithLeadingZeros(int nIn, int nLengthPad)
        {
                return padWithLeading(String.valueOf(nIn), nLengthPad, "0");
        }

        public static String padWithLeadingZeros(String sIn, int nLengthPad)
        {
                return padWithLeading(sIn, nLengthPad, "0");
        }

        /**
         * Pad leading zeros to maintain the format for certain values.
         *
         * @param sIn                    String to add to
         * @param nLengthPad             Length of final string
         * @param strCharacterToAddAhead Character to pad with
         * @return Padded String
         */
        public static String padWithLeading(String sIn, int nLengthPad, String strCharacterToAddAhead)
        {
                StringBuffer sb = new StringBuffer(sIn);
                int nLength = sb.length();
                while (nLength < nLengthPad)
                {
                        sb.insert(0, strCharacterToAddAhead);
                        nLength++;
                }
                return sb.toString();
        }

        /**
         * Pad trailing characters to keep the format
         *
         * @param sIn                    String to pad
         * @param nLengthPad             Length of final string
         * @param strCharacterToAddAhead Character to pad with
         * @return Padded String
         */
        public static String padWithTrailing(String sIn, int nLengthPad, String strCharacterToAddAhead)
        {
                StringBuffer sb = new StringBuffer(sIn);
                while (sb.length() < nLengthPad)
                {
                        sb.append(strCharacterToAddAhead);
                }
                return sb.toString();
        }

        /**
         * Removes every occurrence of a character from a string.
         *
         * @param st String with characters to strip
         * @param ch character to strip
         * @return New string without the character
         */
        public static String stripChar(String st, char ch)
        {
                String sRet = null;
                if (st != null)
                {
                        char[] chars = st.toCharArray();
                        char[] ret = new char[chars.length];
                        //copy of the array iterator
                        int nCharsCopiedSoFar = 0;
                        //go through and copy the characters to a cleansed array
                        for (int nOrigCharI = 0; nOrigCharI < chars.length; nOrigCharI++)
                        {
                                char c = chars[nOrigCharI];
                                if (c != ch)
                                {
                                        ret[nCharsCopiedSoFar] = c;
                                        nCharsCopiedSoFar++;
                                }
                        }
                        sRet = new String(ret, 0, nCharsCopiedSoFar);
                }
                return sRet;
        }

        /**
         *
         * @param strPartial String that will be getting components replaced
         * @param strSeparator String to search for
         * @param strReplace String to replace with
         * @return the string with every occurrence replaced
         */
        public static String replaceStringInString(String strPartial, String strSeparator, String strReplace)
        {
                String strReturn = strPartial;
                if (!strSeparator.equals(strReplace))
                {
                        int indexOfSep = strReturn.indexOf(strSeparator);
                        while (indexOfSep > -1)
                        {
                                if (indexOfSep > 0)
                                {
                                        strReturn = new StringBuffer(strReturn.substring(0, indexOfSep))
                                                .append(strReplace).append(strReturn.substring(indexOfSep + strSeparator.length())).toString();
                                }
                                else
                                {
                                        strReturn = new StringBuffer(strReplace)
                                                .append(strReturn.substring(indexOfSep + strSeparator.length())).toString();
                                }
                                indexOfSep = strReturn.indexOf(strSeparator, indexOfSep + strReplace.length());
                        }
                }
                return strReturn;
        }

}
