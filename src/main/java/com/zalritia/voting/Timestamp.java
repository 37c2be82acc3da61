package com.zalritia.voting;

import java.util.Calendar;
import java.util.Date;

public class Timestamp
{
        public static String getTimestamp()
        {
                //what to use to count milliseconds
                int nMillis = (int) (new Date().getTime() % 1000);
                //what to use for the time of day
                int nHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int nMin = Calendar.getInstance().get(Calendar.MINUTE);
                int nSec = Calendar.getInstance().get(Calendar.SECOND);
                return new StringBuffer().append("[").append(pad(nHour, 2)).append(":").append(pad(nMin, 2)).append(":").append(pad(nSec, 2)).append(".").append(pad(nMillis, 3)).append("] ").toString();
        }

        static String pad(int n, int nLen)
        {
                return StringUtil.padWithLeadingZeros(n, nLen);
        }
}
