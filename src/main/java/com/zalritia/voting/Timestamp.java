package com.zalritia.voting;

import java.util.Calendar;

public class Timestamp
{
        public static String getTimestamp()
        {
                Calendar now = Calendar.getInstance();
                //what to use to count milliseconds
                int nMillis = now.get(Calendar.MILLISECOND);
                //what to use for the time of day
                int nHour = now.get(Calendar.HOUR_OF_DAY);
                int nMin = now.get(Calendar.MINUTE);
                int nSec = now.get(Calendar.SECOND);
                return "[" + pad(nHour, 2) + ":" + pad(nMin, 2) + ":" + pad(nSec, 2) + "." + pad(nMillis, 3) + "] ";
        }

        static String pad(int n, int nLen)
        {
                return StringUtil.padWithLeadingZeros(n, nLen);
        }
}
