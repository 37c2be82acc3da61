/*
 * Builds the ReceiverComm that talks to a receiver, chosen by a ReceiverTypes value. create checks
 * that the type's implementation class extends a ReceiverComm subclass, then opens a serial
 * wrapper with either the RF or the infrared port settings. It turns on RTS/CTS handshaking when
 * the type asks for it, and passes the prepared port to the implementation's constructor through
 * reflection. Each call builds a new SerialConfig and a new JavaSerialPortWrapper, so no port
 * state is shared between the receivers it returns.
 */
package com.zalritia.voting;

import java.lang.reflect.Constructor;

import Serialio.SerialConfig;

import com.zalritia.voting.comm.IEISerialComm;
import com.zalritia.voting.comm.JavaSerialPortWrapper;

public class ReceiverCommFactory
{
    /**
     * Validation runs before any serial wrapper is built, so a null type or a bad class fails with
     * IllegalArgumentException and no port object is made.
     */
    public static ReceiverComm create(ReceiverTypes receiverType)
    {
        if (null == receiverType)
        {
            throw new IllegalArgumentException("param cannot be null");
        }
        Class implType = receiverType.getReceiverCommClass();
        if (null == implType)
        {
            throw new IllegalArgumentException("receiver type ReceiverComm class cannot be null");
        }
        throwIfInvalidReceiverCommClass(implType);
        
        IEISerialComm serial;
        if (receiverType.isRF())
        {
            serial = getFleetwoodSerialInstance();
        }
        else
        {
            serial = getInfraredSerialInstance();
        }
        
        // Handshaking is set on the wrapper before the ReceiverComm is built, so the new instance
        // gets a port that is already configured.
        if (receiverType.requiresRTSCTS())
        {
            Logger.logDiagnosticInfo("Voting", "ReceiverType <" + receiverType.toString() + "> requires RTS/CTS handshaking, enabling.");
            serial.setRTSCTSHandshake();
        }
        
        try
        {
            // The implementation class must declare a public constructor whose only parameter is
            // exactly IEISerialComm, because getConstructor looks up public constructors only.
            Constructor ctor = implType.getConstructor(new Class[] { IEISerialComm.class });
            return (ReceiverComm)ctor.newInstance(new Object[] { serial });
        }
        catch (Exception ex)
        {
            // Any failure here, including an exception thrown inside the constructor, is rethrown
            // as VotingRuntimeException, with a message that names only the exception class and
            // the implementation class.
            throw new VotingRuntimeException("Unexcepted " + ex.getClass().getName() + 
                                             " trying to instantiate " + implType.getName());
        }
    }

    /**
     * The check uses the superclass, not implType itself, so ReceiverComm itself fails (its
     * superclass is Object), and an interface or primitive fails because its superclass is null.
     */
    private static void throwIfInvalidReceiverCommClass(Class implType)
    {
        Class baseClass = implType.getSuperclass();
        boolean isValid = false;
        if (baseClass != null)
        {
            isValid = ReceiverComm.class.isAssignableFrom(baseClass);
        }
    
        if ( ! isValid)
        {
            throw new IllegalArgumentException("param must be a ReceiverComm subclass");
        }        
    }

    public static IEISerialComm getInfraredSerialInstance()
    {
        SerialConfig cfg = getInfraredSerialConfig();
        JavaSerialPortWrapper serial = new JavaSerialPortWrapper(cfg);
        serial.setOnLogListener(Logger.getInstance());
        return serial;
    }
    
    /**
     * A fresh config is returned on every call, so a caller may change it without affecting later
     * ports.
     */
    protected static SerialConfig getInfraredSerialConfig()
    {
        SerialConfig cfg = new SerialConfig();
        
        cfg.setBitRate(7);
        cfg.setDataBits(3);
        cfg.setStopBits(0);
        cfg.setParity(0);
        cfg.setHandshake(0);
        cfg.setRxLen(1024);
        
        return cfg;
    }

    public static IEISerialComm getFleetwoodSerialInstance()
    {
        SerialConfig cfg = getFleetwoodSerialConfig();
        JavaSerialPortWrapper serial = new JavaSerialPortWrapper(cfg);
        serial.setOnLogListener(Logger.getInstance());
        return serial;
    }

    /**
     * These match the infrared settings except for the bit-rate code and a receive length of 34000
     * instead of 1024.
     */
    public static SerialConfig getFleetwoodSerialConfig()
    {
        SerialConfig cfg = new SerialConfig();
        
        cfg.setBitRate(11); 
        cfg.setDataBits(3);
        cfg.setStopBits(0);
        cfg.setParity(0);
        cfg.setHandshake(0);

        cfg.setRxLen(34000); 
        
        return cfg;
    }
}
