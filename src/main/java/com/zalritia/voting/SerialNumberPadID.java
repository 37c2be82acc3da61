package com.zalritia.voting;

/** Wraps the serial number string used to address keypads. */
public class SerialNumberPadID extends PadIDAddressPair
{
    /** Creates an instance. */
    public SerialNumberPadID(String sSerialNumber, short nAddress)
    {
        super(sSerialNumber, nAddress);
    }
}
