/*
 * Drives a serial-attached radio receiver and its keypads: it builds and sends directives, runs
 * background threads for joining keypads and for voting, and reassembles and decrypts incoming
 * packets before handing them on. enableJoin installs a roster and starts a join thread that keeps
 * sending join-invite batches, each time waiting on a shared mutex until the batch processor sees
 * the invite-complete reply or a timeout passes. startVoting copies the client's settings and
 * starts a vote thread that configures the receiver, idles on a volatile flag, then sends
 * stop-voting directives. Each thread claims the port through requestToUsePort with a processor,
 * and portCtl_incomingData passes decoded packets to whichever processor is current. Many
 * directives are sent only when the receiver's major revision is at least 2.
 */
package com.zalritia.voting;

import com.zalritia.voting.comm.IEISerialComm;
import com.zalritia.voting.comm.OpenPortFailException;
import com.zalritia.voting.comm.ReceiverCommException;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Joining and voting run on their own threads; stopVoting and disableJoin only clear volatile
 * flags that those threads poll, so callers wait for the threads through waitForVotingToStop or
 * the wait inside enableJoin.
 */
public class EIFleetwoodHECommCtrl
        extends EIFleetwoodCommCtrl
        implements IReceiverJoinServices, IFleetwoodConfig {
    /**
     * Sleep between checks in the vote thread's idle loop, so stopVoting takes effect after at
     * most about this many milliseconds.
     */
    protected static final long MS_TO_SLEEP_IN_BETWEEN_CHECKS_FOR_DISABLING_VOTING = 100;
    protected static final int MSEC_TO_POLL_ONE_GROUP = 450;

    protected static final int POWER_LEVEL_LOWEST = 0;
    protected static final int POWER_LEVEL_MEDIUM_LOW = 1;
    protected static final int POWER_LEVEL_MEDIUM_HIGH = 2;
    /**
     * Default power level that resetBaseConfigData restores before a base configuration response
     * is parsed.
     */
    protected static final int POWER_LEVEL_HIGHEST = 3;

    /**
     * Directive code compared with incoming responses to recognise keypad data, which carries both
     * votes and join confirmations.
     */
    protected static final int DIRECTIVE_KEYPAD_DATA = 0x0b; // 11
    /**
     * Used both as the code of the outgoing join-invite directive and to recognise the receiver's
     * reply that a join invite completed.
     */
    protected static final int DIRECTIVE_JOIN_CONFIG = 0x0f; // 15
    protected static final byte BASE_TO_PC_JOIN_INVITE_COMPLETE = (byte) (0x0f);
    protected static final byte BASE_TO_PC_PAD_REPLY = (byte) (0x0b);

    /**
     * Produces the join-invite batches for the join thread; it is rebuilt each time
     * assignPadIDAddressPairs installs a roster and stays null until then.
     */
    private JoinBatchProcessor m_joinBatchProcessor;
    /**
     * Roster of keypads that may join; getGroups, markJoined and the join-request broadcaster all
     * read it, and assignPadIDAddressPairs replaces the whole list.
     */
    protected SerialNumberPadIDList m_serialNumberPadIDList;
    /**
     * Highest pad ID the client expects: -1 means unset, otherwise 1 through getMaxPadsSupported,
     * as setMaxPadID enforces.
     */
    private int m_nMaxPadID = -1;
    /**
     * When true, getGroups reports all ten address groups regardless of the roster.
     */
    private boolean m_bPollAllGroups;

    /**
     * Delivery mode copied from the client or the default settings when voting starts; the
     * polling-options builders read it.
     */
    private EIReceiverDeliveryMode m_byDeliveryMode;
    /**
     * Correct answer for TMA mode; startVoting turns a single digit into a letter before storing
     * it.
     */
    private String m_sCorrectAnswer = "";
    /**
     * Holds received bytes across calls to convertBytesToPackets, so a packet split over two reads
     * is completed on the next call.
     */
    private ByteArrayCache m_byteCache;

    /**
     * Byte offsets in the base configuration response; each byte is two hex characters (BYTE_LEN),
     * so offset 5 covers characters 10 and 11.
     */
    private static final int DIRECTIVE_LOC_FIRMWARE_MAJOR_REV = 2;
    private static final int DIRECTIVE_LOC_FIRMWARE_MINOR_REV = 3;
    private static final int DIRECTIVE_LOC_BASE_ID = 4;
    private static final int DIRECTIVE_LOC_POWER_LEVEL = 5;
    private static final int BYTE_LEN = 2;
    /**
     * Prefix that parseSendBaseConfigResponse requires before it reads any field.
     */
    public static final String SEND_BASE_CONFIG_RESPONSE_HEADER = "0202";
    /**
     * Length of one frame on the wire: a 32-byte encrypted body followed by the two 0xFF delimiter
     * bytes.
     */
    public static final int PACKET_LENGTH = 34;
    /**
     * Limit on answer formats per test version; getFormattedQuestionTypes sizes its buffer from it
     * as 499 / 4 + 1 + 3 = 128 bytes.
     */
    public static final int MAX_QUESTIONS_FOR_ANSWER_FORMATS = 499;
    /**
     * Upper bound Gen2SMAOptions.validate accepts when exactly one test version is configured.
     */
    public static final int MAX_QUESTIONS_FOR_SINGLE_TEST_WITH_NO_ANSWER_FORMATS = 999;
    /**
     * Fixed width of the correct-answer payload; shorter answers are padded with spaces.
     */
    private static final int CORR_ANS_LENGTH = 12;
    /**
     * Pad revisions above this value have their votes checked by the duplicate filter in
     * responseNotDuplicate.
     */
    public static final byte MAX_GEN1_PAD_REVISION = 13;
    public static final byte MIN_GEN2_PAD_REVISION = 20;

    /**
     * Volatile because the caller's thread writes these flags and the join and vote threads read
     * them in their loops.
     */
    private volatile boolean m_bJoinsEnabled = false;
    private volatile boolean m_bVotingEnabled = false;

    /**
     * The join thread waits on this object after sending a batch; ReceiverHEJoinBatchProcessor
     * calls notifyAll on it when the invite-complete reply arrives.
     */
    protected Object m_joinDirectiveMutex = new Object();
    /**
     * Held for the whole run of a vote thread, so a newly started vote thread waits until the
     * previous one has finished.
     */
    protected Object m_voteThreadMutex = new Object();
    Thread m_joinThread = null;
    Thread m_voteThread = null;
    /**
     * Counters that only number the thread names.
     */
    private int m_joinThreadId = 0;
    private int m_voteThreadId = 0;
    /**
     * Replaced by DefaultReceiverSettings in onCreate; the private startVoting overload reads the
     * delivery mode from it.
     */
    private IReceiverSettingsFleetwoodHERF m_settings = null;

    /**
     * Alpha mode from the client; buildByte1 and getAutoSendKeypress read it each time polling
     * options are built.
     */
    private boolean m_bAlphaMode = true;
    /**
     * Power level parsed from the base configuration response; detectReceiver stores it into the
     * receiver settings.
     */
    protected byte m_byPowerLevel;

    /**
     * Copied from the client at startVoting and sent in every Gen2SMAOptions directive.
     */
    private boolean m_bGen2ClearPadsOnPadPowerOff;
    /**
     * Set by requestPollingOptionsUpdate and cleared by the vote thread once it has resent the
     * during-voting options.
     */
    private boolean m_bPollingOptionsUpdateRequested;
    /**
     * Only takes effect the next time assignPadIDAddressPairs builds the batch container, so set
     * it before enableJoin.
     */
    private IJoinDiagnosticObserver m_joinDiagnosticObserver;

    /**
     * Receives join requests parsed by PacketCreatorJoinRequest; recreated by each
     * instantiatePacketCreators call.
     */
    private JoinRequestBroadcaster broadcaster;

    /**
     * Shared by all instances; used only in reset-thread names.
     */
    private static int m_resetKeypadsThreadId = 0;

    /**
     * Both constructors finish with onCreate, so every instance has a roster, settings, byte cache
     * and packet creators.
     */
    protected EIFleetwoodHECommCtrl() {
        super();
        onCreate();
    }

    public EIFleetwoodHECommCtrl(IEISerialComm commCtrl) {
        super(commCtrl);
        onCreate();
    }

    /**
     * Field initializers have already run when this is called, so m_settings is still null and the
     * default settings are installed.
     */
    private void onCreate() {
        m_serialNumberPadIDList = new SerialNumberPadIDList();
        // The listener announces join statistics whenever a pair is added to the roster.
        m_serialNumberPadIDList.addOnChangeListener(new JoinStatsUpdater());
        if (m_settings == null) {
            m_settings = new DefaultReceiverSettings();
        }
        m_byteCache = new ByteArrayCache();
        // Packet creators are registered before the version check because incoming data cannot be
        // parsed without them.
        instantiatePacketCreators();
        configureDefaultReceiverVersion();
        // Resets the encryption key so that the first received packets are decrypted with the
        // default key.
        ReceiverServices.EncryptionServices.setCurrentEncryptionKeyToDefault();
    }

    /**
     * Clears any previous creators and registers two: the HE multi-character creator sharing one
     * patch listener, created on first use, and a join-request creator feeding the broadcaster.
     */
    private void instantiatePacketCreators() {
        clearPacketCreators();

        PacketCreator packetCreator;
        packetCreator = new PacketCreatorMultiCharHE();
        if (patchListener == null) {
            patchListener = new PacketCreatorMultiChar.PatchListener();
        }
        packetCreator.addResponseListener(patchListener);

        addPacketCreator(packetCreator);

        broadcaster = new JoinRequestBroadcaster();

        //Attach a packet creator so the extra version of join request isn't
        //a raw packet
        packetCreator = new PacketCreatorJoinRequest();
        ((PacketCreatorJoinRequest) packetCreator).addJoinRequestListener(broadcaster);
        addPacketCreator(packetCreator);
    }

    /**
     * Read from the settings each time; HERFPollingOptions.setThousandsDigit rejects values
     * outside 0 to 3.
     */
    public int getThousandsDigit() {
        return ReceiverServices.getReceiverSettingsFleetwoodHERF().getThousandsDigit();
    }

    /**
     * Before any detection, a port with RTS/CTS handshake marks the receiver as revision 2, which
     * enables the directives gated on m_nMajorRev >= 2.
     */
    private void configureDefaultReceiverVersion() {
        if ((m_commCtrl != null) &&
                (m_commCtrl.getRTSCTSHandshake())) {
            m_nMajorRev = 0x02; // Treat a receiver with hardware handshake as Gen 2
        }
    }

    /**
     * Index 0 through 8 is accepted despite the message text; the array is packed two bits per
     * question and the header bytes are written after packing. Example: index 2 with 10 questions
     * gives header bytes 2, 0x00, 0x0A, followed by the packed types, and the whole 128-byte
     * buffer is sent as directive 21.
     */
    protected void sendSMAQuestionFormats(int nTestVersionIndex, byte[] questionFormatArray) {
        if ((nTestVersionIndex < 0) || (nTestVersionIndex > 8)) {
            throw new IllegalArgumentException("Only 1-8 test versions are supported. Illegal index: " + nTestVersionIndex);
        }
        if (questionFormatArray.length > MAX_QUESTIONS_FOR_ANSWER_FORMATS) {
            throw new IllegalArgumentException("Question types array must be " + MAX_QUESTIONS_FOR_ANSWER_FORMATS
                    + " or less. Length of array passed in: " + questionFormatArray.length);
        }

        // The packed buffer reserves its first three bytes, which the next lines fill in.
        byte[] formattedQuestionFormatArray = getFormattedQuestionTypes(questionFormatArray);
        formattedQuestionFormatArray[0] = (byte) nTestVersionIndex;
        int nNumQuestions = questionFormatArray.length;
        formattedQuestionFormatArray[1] = ByteUtil.getMSB((short) nNumQuestions);
        formattedQuestionFormatArray[2] = ByteUtil.getLSB((short) nNumQuestions);
        sendDirective((byte) 21, formattedQuestionFormatArray);
    }

    /**
     * Returns false only for a null or over-long answer; when the receiver is older than revision
     * 2, the mode is not TMA or the indicator setting is off, nothing is sent and true is
     * returned. Example: "B" becomes the 13 bytes 0, 'B' and eleven spaces, sent as directive 23.
     */
    protected boolean sendTMACorrectAnswerIfSupportedAndClientRequested(String strCorrectAnswer) {
        boolean bReturnValue = false;
        if ((m_nMajorRev >= 0x02) &&
                (m_byDeliveryMode == EIReceiverDeliveryMode.TMA) &&
                (getIndicateCorrectAnswerOnPads() == true)) {
            if (strCorrectAnswer == null) {
                Logger.logString("**ERROR** Correct answer cannot be null");
                bReturnValue = false;
            } else if (strCorrectAnswer.length() > CORR_ANS_LENGTH) {
                Logger.logString("**ERROR** Correct answer string is too long: <" + strCorrectAnswer + ">");
                bReturnValue = false;
            } else {
                Logger.logDiagnosticInfo("Voting", "Sending correct answer to pads: <" + strCorrectAnswer + ">");
                byte[] byArray = new byte[CORR_ANS_LENGTH + 1];
                // Characters are cast straight to bytes, so only single-byte characters keep their
                // value.
                for (int ctr = 0; ctr < CORR_ANS_LENGTH; ctr++) {
                    if (ctr < strCorrectAnswer.length()) {
                        byArray[ctr + 1] = (byte) strCorrectAnswer.charAt(ctr);
                    } else {
                        byArray[ctr + 1] = (byte) ' ';
                    }
                }
                byArray[0] = 0x00;
                sendDirective((byte) 23, byArray);
                bReturnValue = true;
            }
        } else {
            bReturnValue = true;
        }
        return bReturnValue;
    }

    /**
     * A fresh Gen2Options starts with every flag false, so this directive also clears every other
     * Gen 2 option bit, not just the correct-answer display.
     */
    private void turnOffTMACorrectAnswerOnPadsIfSupported() {
        if (m_nMajorRev >= 0x02) {
            Gen2Options directive = new Gen2Options();
            directive.setDisplayTMACorrectResponseOnPad(false);
            sendDirective(directive);
        }
    }

    /**
     * Sent by the vote thread after voting stops, so pads show the correct answer only once
     * responses are closed; alpha mode is required here but not when the answer is sent.
     */
    private void displayTMACorrectAnswerOnPadsIfSupportedAndClientRequested() {
        if ((m_nMajorRev >= 0x02) &&
                (m_byDeliveryMode == EIReceiverDeliveryMode.TMA) &&
                (m_bAlphaMode == true) &&
                (getIndicateCorrectAnswerOnPads() == true)) {
            Gen2Options directive = new Gen2Options();
            directive.setDisplayTMACorrectResponseOnPad(true);
            sendDirective(directive);
        }
    }

    /**
     * The three-byte payload carries 2 for on or 1 for off in its first byte and zeros after it,
     * sent as directive 24; the result is always true.
     */
    public boolean sendPriority(boolean bPriority) {
        // Toggle priority on and off
        boolean bReturnValue = false;
        byte[] byArray = new byte[3];
        if (bPriority == true) {
            byArray[0] = (byte) 2;
        } else {
            byArray[0] = (byte) 1;
        }
        sendDirective((byte) 24, byArray);
        bReturnValue = true;
        return bReturnValue;
    }

    /**
     * Both the character count and the encoded byte count are checked, since the platform's
     * default charset can encode one character as several bytes; a null message throws
     * NullPointerException. The payload is a zero byte followed by up to 12 message bytes,
     * zero-padded to 13, sent as directive 25.
     */
    public boolean sendGlobalMessage(String strGlobalMessage) {
        boolean bReturnValue = false;
        if (strGlobalMessage.length() > 12) {
            return false;
        }
        byte by[] = strGlobalMessage.getBytes();
        if (by.length > 12) {
            return false;
        }
        byte[] array = new byte[13];
        System.arraycopy(by, 0, array, 1, by.length);
        array[0] = 0;
        sendDirective((byte) 25, array);
        bReturnValue = true;
        return bReturnValue;
    }

    protected static byte[] getFormattedQuestionTypes(byte[] byQuestionTypes) {
        // The first three bytes are left for the test version and the question count;
        // after them four 2-bit question types are packed per byte, the first one in the high bits.
        byte[] byResult = new byte[(MAX_QUESTIONS_FOR_ANSWER_FORMATS / 4) + 1 + 3];
        // Packed bytes start after the three header bytes.
        int ctrDest = 3;
        // Position 1 to 4 within the current byte; position 1 goes into the top two bits.
        byte byItemCount = 1;
        // Only types 1 and 3 set bits; every other value leaves 00 in its slot. Example: types 1,
        // 3, 0, 1 give 64 + 48 + 0 + 1 = 0x71 in byte 3, and a fifth type starts byte 4.
        for (int ctrSrc = 0; ctrSrc < byQuestionTypes.length; ctrSrc++) {
            if (byItemCount == 4) {
                // last one, so set bits and re-set
                if (byQuestionTypes[ctrSrc] == 1) {
                    byResult[ctrDest] += 1;
                } else if (byQuestionTypes[ctrSrc] == 3) {
                    byResult[ctrDest] += 3;
                }
                // After the fourth slot the position wraps to 1 and packing moves to the next
                // byte.
                byItemCount = 1;
                ctrDest++;
            } else if (byItemCount == 3) {
                if (byQuestionTypes[ctrSrc] == 1) {
                    byResult[ctrDest] += 1 << 2;
                } else if (byQuestionTypes[ctrSrc] == 3) {
                    byResult[ctrDest] += 3 << 2;
                }
                byItemCount++;
            } else if (byItemCount == 2) {
                if (byQuestionTypes[ctrSrc] == 1) {
                    byResult[ctrDest] += 1 << 4;
                } else if (byQuestionTypes[ctrSrc] == 3) {
                    byResult[ctrDest] += 3 << 4;
                }
                byItemCount++;
            } else if (byItemCount == 1) {
                if (byQuestionTypes[ctrSrc] == 1) {
                    byResult[ctrDest] += 1 << 6;
                } else if (byQuestionTypes[ctrSrc] == 3) {
                    byResult[ctrDest] += 3 << 6;
                }
                byItemCount++;
            }
        }
        return byResult;
    }

    /**
     * Clients hear that joining started before the thread exists; thread names are zero-padded to
     * two digits, e.g. "HEComm-Join-Thread-07".
     */
    private void doJoin() {
        m_receiverEventMgr.notifyClientsOfJoinStarted();
        m_joinThread = new JoinThread(this, "HEComm-Join-Thread-" + StringUtil.padWithLeadingZeros(m_joinThreadId++, 2));
        m_joinThread.start();
    }

    /**
     * Keeps both processors in fields so shutdown can finish whichever ones were claimed, even
     * after an exception.
     */
    static class JoinThread extends Thread {
        private ReceiverComm.ReceiverDataProcessor processorJoinBatches;
        private ReceiverComm.ReceiverDataProcessor processorDefaultJoinVotes;
        private final EIFleetwoodHECommCtrl ctrl;
        
        JoinThread(EIFleetwoodHECommCtrl ctrl, String name) {
            super(name);
            this.ctrl = ctrl;
        }
        
        /**
         * The thread sets the joins flag itself and then loops until disableJoin clears it. It
         * first claims the port with the default vote/join processor and configures the receiver;
         * each loop pass then claims the port again with a batch processor. Any exception clears
         * the flag and is reported to clients, and shutdown always runs.
         */
        public void run() {
            ctrl.setJoinsEnabled(true);
            processorJoinBatches = null;
            processorDefaultJoinVotes = null;

            try {
                processorDefaultJoinVotes = ctrl.requestToUsePort(ReceiverHEVoteAndJoinConfirmProcessor.class);
                // When the port claim returns null, no configuration or batch is sent and the
                // thread goes straight to cleanup.
                if (processorDefaultJoinVotes != null) {
                    processorDefaultJoinVotes.setName("ReceiverHEVoteAndJoinConfirmProcessor: processorDefaultJoinVotes");
                    configureReceiverAndStartPolling();

                    while (ctrl.getJoinsEnabled()) {
                        runJoinBatchProcessor();
                        sleepIfNeeded();
                    }
                    Logger.logDiagnosticInfo("Joining", "Joins disabled, dropping out of joining loop.");
                    // Join-request polling is turned off only when the setting had turned it on.
                    configureReceiverForEndingJoinThread();
                }
                if (processorDefaultJoinVotes != null) {
                    Logger.logDiagnosticInfo("Joining", "Setting default join vote processor to finished");
                    processorDefaultJoinVotes.finish();
                }
                ctrl.closeCommPortIfUnused();
                Logger.logDiagnosticInfo("Joining", "Joins disabled, thread complete.");
            } catch (Exception ex) {
                // Clearing the flag lets a later enableJoin start a new join thread.
                ctrl.setJoinsEnabled(false);
                ctrl.onJoinThreadException(ex);
            } finally {
                shutdown();
            }
        }

        /**
         * Leaves join-request polling alone when the setting is off, because
         * configureJoinRequestPolling already sent the zero directive in that case.
         */
        private void configureReceiverForEndingJoinThread() {
            if (getPollForJoinRequests()) {
                turnOffJoinRequestPolling();
            }
        }

        private boolean getPollForJoinRequests() {
            return ReceiverServices.getReceiverSettingsFleetwoodHERF().getPollForJoinRequests();
        }

        private JoinRequestPollingSettings getJoinRequestPollingSettings() {
            return ReceiverServices.getReceiverSettingsFleetwoodHERF().getJoinRequestPollingSettings();
        }

        /**
         * Channel, power and group configuration go first, then polling options, Wi-Fi avoidance
         * and join-request polling, and the start-polling command is sent last.
         */
        private void configureReceiverAndStartPolling() {
            configurePollingOptions();
            ctrl.configureWifiAvoidance();
            configureJoinRequestPolling();
            ctrl.startPolling();
        }
        
        /**
         * Only revision 2 or later receivers get a join-request polling directive: the
         * before-voting settings when polling is on, zeros when it is off.
         */
        private void configureJoinRequestPolling() {
            if (receiverSupportsJoinRequestPolling()) {
                if (getPollForJoinRequests()) {
                    Logger.logDiagnosticInfo("Joining", "Poll for join requests setting turned on. Applying before voting settings.");
                    JoinRequestPolling directive = getJoinRequestPollingSettings().getBeforeVotingDirective();
                    ctrl.sendDirective(directive);
                } else {
                    Logger.logDiagnosticInfo("Joining", "Poll for join requests setting turned off.");
                    turnOffJoinRequestPolling();
                }
            } else {
                Logger.logDiagnosticInfo("Joining", "Receiver does not support join request polling");
            }
        }

        /**
         * A directive with zero interval and zero groups between polls is how polling is switched
         * off.
         */
        private void turnOffJoinRequestPolling() {
            if (receiverSupportsJoinRequestPolling()) {
                Logger.logDiagnosticInfo("Joining", "Turning off join request polling");
                JoinRequestPolling directive = new JoinRequestPolling();
                directive.setNumberOfGroupsToPollInBetweenJoinRequestPolling(0);
                directive.setJoinRequestPollingIntervalInMsecs(0);
                ctrl.sendDirective(directive);
            }
        }

        private boolean receiverSupportsJoinRequestPolling() {
            return ctrl.m_nMajorRev >= 0x02;
        }

        /**
         * Joining uses TMA mode with every key unlocked, answers not cleared, power on and the
         * current thousands digit.
         */
        private void configurePollingOptions() {
            ctrl.configureReceiver((byte) ReceiverServices.getReceiverSettings().getBaseChannel(), (byte) ReceiverServices.getReceiverSettings().getPowerLevel());

            HERFPollingOptions options = ctrl.new HERFPollingOptions();
            options.setClearAnswers(false);
            options.setDeliveryMode(ReceiverComm.DELIVERY_MODE_TMA);
            options.setKeypadLockoutMask(ctrl.getUnlockAllKeysKeypadMask());
            options.setMaskResponseWithAsterisksOnLCD(false);
            options.setPowerOn(true);
            options.setThousandsDigit(ctrl.getThousandsDigit());
            options.sendOptions();
        }

        /**
         * Each step has its own try so that a failure while finishing processors or closing the
         * port still lets clients hear that joining stopped.
         */
        private void shutdown() {
            try {
                if (processorJoinBatches != null) {
                    processorJoinBatches.finish();
                }
                if (processorDefaultJoinVotes != null) {
                    processorDefaultJoinVotes.finish();
                }
                ctrl.closeCommPortIfUnused();
            } catch (RuntimeException e) {
                Logger.logExceptionInfo(e, "Unexpected exception in doJoin thread finally");
            }
            
            try {
                ctrl.m_receiverEventMgr.notifyClientsOfJoinStopped();
            } catch (RuntimeException ex) {
                Logger.logExceptionInfo(ex, "Unexpected exception in call to notifyClientsOfJoinStopped");
            }
        }

        /**
         * With no wait configured when not voting, the next batch is sent straight after the
         * previous one.
         */
        private void sleepIfNeeded() throws InterruptedException {
            // Loop for the remainder of the interval between polling
            if (ctrl.getVotingEnabled()) {
                sleepJoiningWhileVoting();
            } else {
                sleepNotVotingIfJoinRequestsEnabled();
            }
        }

        /**
         * Waits the before-voting interval only if those settings are non-zero and join-request
         * polling is on, checking every 100 ms so disableJoin ends the wait quickly. Example: 1000
         * ms gives about ten sleeps; the <= test can run one sleep past the interval.
         */
        private void sleepNotVotingIfJoinRequestsEnabled() throws InterruptedException {
            if (getJoinRequestPollingSettings().getBeforeVotingSettingsNonZero()) {
                if (getPollForJoinRequests()) {
                    long lStart = System.currentTimeMillis();
                    long lEnd = lStart;
                    int intervalInMsecs = ctrl.getMSecsToWaitInBetweenJoinInvitesBeforeVoting();
                    Logger.logDiagnosticInfo("Joining", "Joining request polling (not voting): wait between batches = " + intervalInMsecs);
                    while ((ctrl.getJoinsEnabled()) && ((lEnd - lStart) <= intervalInMsecs)) {
                        Thread.sleep(100);
                        lEnd = System.currentTimeMillis();
                    }
                }
            }
        }

        /**
         * The wait ends early when voting stops rather than when joins stop, and the interval is
         * read again on each pass so a changed setting applies at once.
         */
        private void sleepJoiningWhileVoting() throws InterruptedException {
            long lStart = System.currentTimeMillis();
            long lEnd = lStart;
            Logger.logDiagnosticInfo("Joining", "Joining while voting: wait between batches = " + ctrl.getMSecsToWaitInBetweenJoinInvitesDuringVoting());
            while ((ctrl.getVotingEnabled()) && (lEnd - lStart) <= ctrl.getMSecsToWaitInBetweenJoinInvitesDuringVoting()) {
                Thread.sleep(100);
                lEnd = System.currentTimeMillis();
            }
        }

        /**
         * Claims the port with the non-interruptible batch processor, restarts polling, then sends
         * a batch that is limited in size while voting. After sending it waits on the join mutex
         * until the processor's notify or the timeout; a processor still unfinished afterwards
         * means the reply never came. An empty batch sends nothing and releases the port at once.
         */
        private void runJoinBatchProcessor() throws ReceiverCommException, InterruptedException {
            processorJoinBatches = ctrl.requestToUsePort(ReceiverHEJoinBatchProcessor.class);
            if (processorJoinBatches != null) {
                ensurePollingStillGoingInCaseOfReceiverFailure();
                PadIDAddressPair[] batch;
                if (ctrl.getVotingEnabled()) {
                    // buildJoinInviteQualifyingBytes rejects more than 50 pads, so a batch size
                    // setting above that makes sending throw.
                    int batchSize = ctrl.getJoinInviteBatchSizeDuringVoting();
                    Logger.logDiagnosticInfo("Joining", "Joining while voting: batch size = " + batchSize);
                    batch = ctrl.m_joinBatchProcessor.getBatch(batchSize);
                } else {
                    batch = ctrl.m_joinBatchProcessor.getBatch();
                }
                if (batch.length > 0) {
                    ctrl.sendJoinBatch(batch);
                    // wait must be called while holding the mutex's monitor; if the reply lands
                    // before the wait starts, the processor is already finished, so after the
                    // timeout no error is logged.
                    synchronized (ctrl.getJoinDirectiveMutex()) {
                        // wait until the join invite complete response arrives or the timeout passes
                        Logger.logDiagnosticInfo("Joining", "Starting join directive timeout of " + ctrl.getJoinDirectiveTimeoutInMsec() + " ms");
                        ctrl.getJoinDirectiveMutex().wait(ctrl.getJoinDirectiveTimeoutInMsec());
                    }
                    // The batch processor calls finish before notifying, so isFinished tells a
                    // reply apart from a timeout.
                    if (processorJoinBatches.isFinished() == false) {
                        // didn't complete, timeout occurred
                        Logger.logDiagnosticInfo("Joining", "**ERROR** Join directive timeout occurred.");
                        Logger.logString("**ERROR** Join directive timeout occurred.");
                        processorJoinBatches.finish();
                    }
                } else {
                    // Nobody needs to join
                    Logger.logDiagnosticInfo("Joining", "Join batch empty, no join invite directive sent.");
                    processorJoinBatches.finish();
                }
            }
        }

        /**
         * Sent before every batch, so a receiver that reset is polling again.
         */
        private void ensurePollingStillGoingInCaseOfReceiverFailure() throws InterruptedException {
            // Issue start polling command to re-start receiver in the 
            // case that the receiver has reset.
            ctrl.startPolling();
        }

    }

    protected boolean getJoinsEnabled() {
        return m_bJoinsEnabled;
    }

    protected void setJoinsEnabled(boolean bVal) {
        m_bJoinsEnabled = bVal;
    }

    protected boolean getVotingEnabled() {
        return m_bVotingEnabled;
    }

    private void setVotingEnabled(boolean bVal) {
        m_bVotingEnabled = bVal;
    }

    public boolean getPollingOptionsUpdateRequested() {
        return m_bPollingOptionsUpdateRequested;
    }

    public void requestPollingOptionsUpdate() {
        m_bPollingOptionsUpdateRequested = true;
    }

    /**
     * Synchronized so reports from the join, vote and reset threads reach clients one at a time.
     */
    protected synchronized void onJoinThreadException(Exception ex) {
        Logger.logDiagnosticInfo("Voting", "onJoinThreadException called, ex.getMessage()=" + ex.getMessage());
        m_receiverEventMgr.notifyClientsOfResponseError(ex);
    }

    protected synchronized void onVoteThreadException(Exception ex) {
        Logger.logDiagnosticInfo("Voting", "onVoteThreadException called, ex.getMessage()=" + ex.getMessage());
        m_receiverEventMgr.notifyClientsOfResponseError(ex);
    }

    /**
     * The join invite goes out as directive 15; its reply is recognised by the same code.
     */
    protected void sendJoinBatch(PadIDAddressPair[] padIDAddressPairArray) {
        byte[] byJoinInviteArray = buildJoinInviteQualifyingBytes(padIDAddressPairArray);
        sendDirective((byte) DIRECTIVE_JOIN_CONFIG, byJoinInviteArray);
    }

    /**
     * Layout is a count byte followed by five bytes per pad: three pad ID bytes, the address group
     * and the address low byte. Example: two pads give 11 bytes; an empty array gives the single
     * byte 0. At most 50 pads are allowed, i.e. 251 bytes, and each pad ID must have at least
     * three bytes.
     */
    public static byte[] buildJoinInviteQualifyingBytes(PadIDAddressPair[] padIDAddressPairArray) {
        final int JOIN_BATCH_LENGTH_LIMIT = 50;

        if (padIDAddressPairArray.length > JOIN_BATCH_LENGTH_LIMIT) {
            throw new IllegalArgumentException("Join batch length cannot exceed " + JOIN_BATCH_LENGTH_LIMIT);
        }

        byte[] byJoinInviteArray = new byte[1 + (5 * padIDAddressPairArray.length)];
        // Set Number in Batch
        byJoinInviteArray[0] = (byte) padIDAddressPairArray.length;

        PadIDAddressPair padIDAddressPair;
        byte[] by;

        for (int ctr = 0; ctr < padIDAddressPairArray.length; ctr++) {
            padIDAddressPair = padIDAddressPairArray[ctr];
            by = padIDAddressPair.getPadID();
            byJoinInviteArray[(5 * ctr) + 1] = by[0];
            byJoinInviteArray[(5 * ctr) + 2] = by[1];
            byJoinInviteArray[(5 * ctr) + 3] = by[2];
            byJoinInviteArray[(5 * ctr) + 4] = padIDAddressPair.getAddressGroup();
            byJoinInviteArray[(5 * ctr) + 5] = padIDAddressPair.getAddressLSB();
        }
        return byJoinInviteArray;
    }

    /**
     * Builds a 16-bit mask over ten address groups, one bit each via ByteUtil.intToShortBitmap.
     * Groups come from the roster's addresses and, when a max pad ID is set, every group from 0 up
     * to that pad's group. Example: max pad 250 gives (250 - 1) / 100 = 2, so groups 0, 1 and 2;
     * max pad 1000 gives group 9. An address group outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    protected short getGroups() {
        if (m_serialNumberPadIDList == null) {
            throw new VotingRuntimeException("SerialNumberPadIDList cannot be null");
        }
        int numGroups = 10;
        byte[] groupsFlags = new byte[numGroups];
        if (shouldPollAllGroups()) {
            for (int ctr = 0; ctr < groupsFlags.length; ctr++) {
                groupsFlags[ctr] = (byte) 1;
            }
        } else {
            NonRemovableIterator iterator = m_serialNumberPadIDList.getIterator();
            PadIDAddressPair item;
            int group;
            while (iterator.hasNext()) {
                item = (PadIDAddressPair) iterator.next();
                group = item.getAddressGroup();
                groupsFlags[group] = 1;
            }
            // -1 means no max pad ID, so only positive values widen the set of groups.
            if (m_nMaxPadID > 0) {
                Logger.logDiagnosticInfo("Voting", "Max pad ID set to <" + m_nMaxPadID + ">");
                //If we have a max pad ID, poll all the groups associated with each pad up to, 
                //and including the max pad
                int maxGroup = (m_nMaxPadID - 1) / 100; //Subtract one since groups are zeroBased
                for (int curGroup = 0; curGroup <= maxGroup; curGroup++) //<= since group is inclusive of m_nMaxPadID
                {
                    groupsFlags[curGroup] = 1;
                }
            }
        }
        int groupBitmap;
        short shGroups = 0;
        for (int ctr = 0; ctr < groupsFlags.length; ctr++) {
            if (groupsFlags[ctr] == 1) {
                groupBitmap = ByteUtil.intToShortBitmap(ctr);
                shGroups |= groupBitmap;
            }
        }
        return shGroups;
    }

    /**
     * All groups are polled when the override is set, or when there is no roster and no max pad
     * ID, because then nothing limits which pads may answer.
     */
    private boolean shouldPollAllGroups() {
        if (m_bPollAllGroups == true) {
            Logger.logDiagnosticInfo("Voting", "Polling all groups because override set.");
            return true;
        }
        if ((m_serialNumberPadIDList.size() == 0) && (m_nMaxPadID == -1)) {
            Logger.logDiagnosticInfo("Voting", "Polling all groups because pad id address pair list is empty and max pad ID not set.");
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the port is open. After a 100 ms pause it sends directive 13 with
     * channel, power, and the group mask's high and low bytes. An interrupted pause is logged and
     * the directive is still sent.
     */
    public final void configureReceiver(byte byChannel,
            byte byPowerLevel) {
        if (isPortOpen()) {
            try {
                Thread.sleep(100); //Prepare for a transmission
            } catch (InterruptedException ex) {
                Logger.logExceptionInfo(ex, "");
            }

            byte[] byConfigArray = new byte[4];
            byConfigArray[0] = byChannel;
            byConfigArray[1] = byPowerLevel;
            short shGroups = getGroups();
            byConfigArray[2] = ByteUtil.getMSB(shGroups);
            byConfigArray[3] = ByteUtil.getLSB(shGroups);
            sendDirective((byte) 13, byConfigArray);
        }
    }

    public boolean isVoting() {
        return getVotingEnabled();
    }

    public byte configureTMAMode() {
        return (byte) 2;
    }

    public byte configureSMAMode() {
        return (byte) 1;
    }

    public void forcePollingOfAllGroups() {
        m_bPollAllGroups = true;
    }

    public void doNotForcePollingOfAllGroups() {
        m_bPollAllGroups = false;
    }

    /**
     * Each start-polling command resets the encryption key to the default while building its
     * bytes.
     */
    public void startPolling() {
        sendDirective(new BaseCommandStartPollingHE());
    }

    /**
     * When the settings hold no avoidance directive, nothing is sent and the receiver keeps its
     * current setting.
     */
    private void configureWifiAvoidance() {
        IFleetwoodDirective directive = getWifiAvoidanceConfiguration();
        if (directive != null) {
            sendDirective(directive);
        }
    }

    private IFleetwoodDirective getWifiAvoidanceConfiguration() {
        return ReceiverServices.getReceiverSettingsFleetwoodHERF().getWifiAvoidanceConfiguration();
    }

    /**
     * The hex dump log is built only when diagnostic logging is on; with no packets it holds just
     * the header line, whose trailing CRLF is removed.
     */
    public java.util.ArrayList getPackets() {
        java.util.ArrayList<String> alPackets;
        alPackets = convertBytesToPackets(getInputByteArray());
        StringBuffer sb = null;
        if (Logger.diagnosticLoggingEnabled()) {
            sb = new StringBuffer();
            sb.append("EIFleetwoodHECommCtrl.getPackets() returning\r\n");
        }
        for (String s : alPackets) {
            if (Logger.diagnosticLoggingEnabled()) {
                sb.append("- ").append(getHexDump(s)).append(
                        "\r\n");
            }
        }
        if (Logger.diagnosticLoggingEnabled()) {
            sb.delete(sb.length() - 2, sb.length()); //Pull off trailing \r\n
            String s = sb.toString();
            Logger.logDiagnosticInfo("Voting", s);
        }
        return alPackets;
    }

    /**
     * Shares the byte cache with getPackets, so bytes given here are appended to any that are
     * pending and the packets it completes are consumed and no longer reach the current processor.
     */
    public String convertBytesToString(byte[] by) {
        java.util.ArrayList<String> alPackets;
        alPackets = convertBytesToPackets(by);
        StringBuffer sb = new StringBuffer();
        for (String s : alPackets) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Appends the new bytes to the cache, then takes 32-byte bodies that are followed by FF FF.
     * Each one is decrypted with the current key and returned as a hex string. When the delimiter
     * is missing, one byte is dropped and framing is retried one position later; fewer than 34
     * bytes stay buffered for the next call. Example: one stray byte then a good frame drops that
     * byte on the first pass and yields the packet on the second.
     */
    public java.util.ArrayList convertBytesToPackets(byte[] buff) {
        ArrayList alPackets = new ArrayList();
        int nPacketLength = PACKET_LENGTH - 2; //Adjust actual packet length to not include delimiter
        int delimLen = 2;
        byte[] encryptedPacket;
        byte[] delim;
        byte[] decryptedPacket;
        boolean bSkip;

        m_byteCache.add(buff);
        // peekBytes returns fewer bytes when the cache is short, so the length test ends the loop.
        encryptedPacket = m_byteCache.peekBytes(nPacketLength);
        String s;
        while (
                (encryptedPacket.length == nPacketLength) &&
                ((m_byteCache.getSize() >= (nPacketLength + delimLen)))) {//Make sure we've got enough bytes for a packet + delim
            bSkip = false;
            // Checks the two bytes that should follow the 32-byte body.
            delim = m_byteCache.peekBytes(delimLen, nPacketLength);
            if (bytesAreDelimiters(delim)) {
                //Ok to process the packet. Discard the bytes.
                m_byteCache.getBytesUpTo(nPacketLength + delimLen);
            } else {
                bSkip = true;
                //No delimiter where expected. Discard one byte and try again from the next position.
                delim = m_byteCache.getBytesUpTo(1);
                if (delim.length > 0) {
                    s = "Port: " + m_commCtrl.getPortName() + " Did not find terminating FF FF bytes when expected. Discarding current byte <" + ByteUtil.toHexString(delim[0]) + "> and shifting fwd one, will try again";

                    Logger.logDiagnosticInfo("Voting", s);
                } else {
                    s = "Port: " + m_commCtrl.getPortName() + " Did not find terminating FF FF bytes when expected. Was going to discard the next byte and continue on, but now there's not a byte, which, AFAIK, shouldn't be possible.";
                    Logger.logDiagnosticInfo("Voting", s);
                }
            }
            if (!bSkip) {
            // A new decryptor is built per packet with the key current at that moment, so a key
            // change applies from the next packet.
            decryptedPacket = ByteUtil.fromHexString(
                    (new FleetwoodHERFDecrypt(ReceiverServices.getCurrentEncryptionKey())).decryptPackets(
                    ByteUtil.toHexString(encryptedPacket)));
            // Decryption must keep the length; a mismatch is thrown rather than passing on a
            // packet of the wrong size.
            if (encryptedPacket.length != decryptedPacket.length) {
                throw new VotingRuntimeException("Unexpected exception: decrypted byte array length does not match encrypted byte array length");
            }
            alPackets.add(ByteUtil.toHexString(decryptedPacket));
            }
            // Peeks the next candidate body at the new front of the cache, after either a whole
            // frame or a single byte was consumed.
            encryptedPacket = m_byteCache.peekBytes(nPacketLength);
        }
        if (m_byteCache.getSize() > 0) {
             s = "Port: " + m_commCtrl.getPortName() + " Not enough outstanding bytes to process (" + m_byteCache.getSize() + ").";
                    Logger.logDiagnosticInfo("Voting", s);

        }
        return alPackets;
    }

    /**
     * True only for exactly two bytes that are both 0xFF; a shorter read from the cache is never
     * taken as a delimiter.
     */
    protected boolean bytesAreDelimiters(byte[] by) {
        if (by.length == 2) {
            if ((by[0] == (byte) 0xFF) && (by[1] == (byte) 0xFF)) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Called when input is ready; with no current processor the decoded packets are dropped, since
     * they have already left the cache. Exceptions are passed to clients rather than thrown to the
     * caller.
     */
    public void portCtl_incomingData() {
        try {
            Logger.logDiagnosticInfo("Voting", "starting incoming data method");
            ArrayList alResponses;
            alResponses = getPackets();
            ReceiverComm.ReceiverDataProcessor processor = getCurrentProcessor();
            if (processor != null) {
                Logger.logDiagnosticInfo("Voting", "current processor: " + processor.getName());
                processor.processPackets(alResponses);
            } else {
                Logger.logDiagnosticInfo("Voting", "current processor: null");
            }
        } catch (Exception ex) {
            m_receiverEventMgr.notifyClientsOfResponseError(ex);
        }
    }

    /**
     * Reads major revision, minor revision, base ID and power level as two hex characters each at
     * byte offsets 2 to 5. Example: "0202030105020000" gives major 3, minor 1, base 5 and power 2.
     * The response must start with "0202" and have more than 12 characters; otherwise false is
     * returned and the reset defaults remain.
     */
    public boolean parseSendBaseConfigResponse(String strResponse) {
        boolean bReturnVal = true;
        String strRevisionMajor = "";
        String strRevisionMinor = "";
        String strBaseIDNum = "";
        String strPowerLevelNum = "";
        //reset default input so we don't get fooled if a bad packet comes in with
        //01 at the right location in it
        resetBaseConfigData();
        if ((strResponse == null) || (strResponse.length() <= (DIRECTIVE_LOC_POWER_LEVEL + 1) * BYTE_LEN) || (strResponse.startsWith(SEND_BASE_CONFIG_RESPONSE_HEADER) == false)) {
            bReturnVal = false;
        } else {
            strRevisionMajor = strResponse.substring(DIRECTIVE_LOC_FIRMWARE_MAJOR_REV * BYTE_LEN, (DIRECTIVE_LOC_FIRMWARE_MAJOR_REV + 1) * BYTE_LEN);
            strRevisionMinor = strResponse.substring(DIRECTIVE_LOC_FIRMWARE_MINOR_REV * BYTE_LEN, (DIRECTIVE_LOC_FIRMWARE_MINOR_REV + 1) * BYTE_LEN);
            strBaseIDNum = strResponse.substring(DIRECTIVE_LOC_BASE_ID * BYTE_LEN, (DIRECTIVE_LOC_BASE_ID + 1) * BYTE_LEN);
            strPowerLevelNum = strResponse.substring(DIRECTIVE_LOC_POWER_LEVEL * BYTE_LEN, (DIRECTIVE_LOC_POWER_LEVEL + 1) * BYTE_LEN);
            try {
                // Integer.decode with the "0x" prefix reads hex; a non-hex pair throws
                // NumberFormatException, which is caught below after earlier fields may already
                // have been assigned.
                m_nMajorRev = Integer.decode("0x" + strRevisionMajor);

                m_nMinorRev = Integer.decode("0x" + strRevisionMinor);
                m_nBaseID = Integer.decode("0x" + strBaseIDNum);
                m_byPowerLevel = Integer.decode("0x" + strPowerLevelNum).byteValue();
                Logger.logDiagnosticInfo("Voting", "Revision: " + getReceiverVersion().toString() + " Channel: " + m_nBaseID + " Power: " + m_byPowerLevel);
            } catch (Exception ex) {
                bReturnVal = false;
                Logger.logExceptionInfo(ex, null);
            }
        }
        return bReturnVal;
    }
    
    /**
     * Packets are already hex strings, so the dump is the text unchanged.
     */
    protected String getHexDump(String response) {
        return response;
    }

    /**
     * Throws while a receiver detection is running and does nothing when voting is already on;
     * either way, apart from the exception, it returns true. The client's max pad ID is applied
     * only when there is no roster, and setMaxPadID may throw IllegalArgumentException.
     */
    public boolean startVoting(com.zalritia.voting.IVoteClient client) throws com.zalritia.voting.InterruptionOfReceiverDetectionException {
        if (currentlyDetectingReceiver()) {
            throw new InterruptionOfReceiverDetectionException();
        }
        if (getVotingEnabled() == false) {

            m_byDeliveryMode = client.getDeliveryMode();
            m_bAlphaMode = client.getAlphaMode();
            m_sCorrectAnswer = client.getCorrectAnswer();
            m_bGen2ClearPadsOnPadPowerOff = client.getClearPadsOnPadPowerOff();
            // With the correct-answer indicator in TMA mode, a single digit maps to a letter: "1"
            // becomes "A" and "3" becomes "C".
            if (m_byDeliveryMode == EIReceiverDeliveryMode.TMA &&
                    getIndicateCorrectAnswerOnPads() &&
                    m_sCorrectAnswer.length() == 1 &&
                    Character.isDigit(m_sCorrectAnswer.charAt(0))){
                m_sCorrectAnswer = String.valueOf((char)( 65 + (Integer.parseInt(m_sCorrectAnswer)-1)));
            }
            if (m_serialNumberPadIDList.size() == 0) {
                setMaxPadID(client.getMaxPadID());
            }
            doVoting();
        }
        return true;
    }

    /**
     * Takes only the delivery mode from the default settings; alpha mode, correct answer and the
     * other client fields keep their previous values.
     */
    private void startVoting(com.zalritia.voting.IVoteListener listener) throws com.zalritia.voting.InterruptionOfReceiverDetectionException {
        if (currentlyDetectingReceiver()) {
            throw new InterruptionOfReceiverDetectionException();
        }
        if (getVotingEnabled() == false) {
            m_byDeliveryMode = m_settings.getDeliveryMode();

            doVoting();
        }
    }

    /**
     * Clients are told joining stopped before voting starts; the vote thread tells them joining
     * started again when it ends.
     */
    private void doVoting() {
        m_receiverEventMgr.notifyClientsOfJoinStopped();
        m_voteThread = new VoteThread(this, "HEComm-Vote-Thread-" + StringUtil.padWithLeadingZeros(m_voteThreadId++, 2));
        m_voteThread.start();
    }

    static class VoteThread extends Thread {
        private final EIFleetwoodHECommCtrl ctrl;
        
        VoteThread(EIFleetwoodHECommCtrl ctrl, String name){
            super(name);
            this.ctrl = ctrl;
        }
        
        /**
         * Sets the voting flag before taking the mutex, so a stopVoting while waiting makes the
         * thread exit at once. It configures under an interruptible processor, idles until voting
         * is disabled, then claims a non-interruptible processor to lock keypads, show the correct
         * answer, reset SMA options and restart polling. When the first claim returns null, the
         * idle loop is skipped and the stop directives are sent straight away.
         */
        public void run() {
            ReceiverHEVoteAndJoinConfirmProcessor processor = null;
            
            Logger.logDiagnosticInfo("Voting", "Waiting for vote thread running mutex");
            ctrl.setVotingEnabled(true);
            synchronized (ctrl.getVoteThreadRunningMutex()) {
                Logger.logDiagnosticInfo("Voting", "Vote thread running mutex access granted");
                if (ctrl.getVotingEnabled() == false) {
                    Logger.logDiagnosticInfo("Voting", "Voting disabled while waiting for mutex, terminating thread");
                } else {
                    try {
                        processor = (ReceiverHEVoteAndJoinConfirmProcessor) ctrl.requestToUsePort(ReceiverHEVoteAndJoinConfirmProcessor.class);
                        if (processor != null) {
                            processor.setName("ReceiverHEVoteAndJoinConfirmProcessor: Start voting");
                            // The processor is non-interruptible during configuration and
                            // interruptible again for the idle loop.
                            processor.setInterruptible(false);

                            configureReceiverAndStartPolling();

                            processor.setInterruptible(true);
                            // Checks every 100 ms whether a polling-options update was requested
                            // and whether voting was stopped.
                            while (ctrl.getVotingEnabled()) {
                                checkForPollingOptionsUpdate();
                                Thread.sleep(MS_TO_SLEEP_IN_BETWEEN_CHECKS_FOR_DISABLING_VOTING);
                            }
                            processor.finish();
                            Logger.logDiagnosticInfo("Voting", "Voting disabled");
                        }
                        // A missing processor here throws, which the catch below reports to
                        // clients after clearing the voting flag.
                        processor = (ReceiverHEVoteAndJoinConfirmProcessorNonInterruptible) ctrl.requestToUsePort(ReceiverHEVoteAndJoinConfirmProcessorNonInterruptible.class);
                        if (processor == null) {
                            throw new VotingRuntimeException("Voting thread could not get a processor in order to send stop voting directives");
                        }
                        processor.setName("ReceiverHEVoteAndJoinConfirmProcessorNonInterruptible: Stop voting");
                        Logger.logDiagnosticInfo("Voting", "Clearing confirmation buffer, locking keypads");
                        ctrl.sendStopVotingPollingOptions();

                        ctrl.displayTMACorrectAnswerOnPadsIfSupportedAndClientRequested();
                        ctrl.resetSMAOptions();
                        // issue start polling command to re-start receiver
                        ctrl.startPolling();

                        Logger.logDiagnosticInfo("Voting", "Voting thread complete");

                    } catch (Exception ex) {
                        ctrl.setVotingEnabled(false);
                        ctrl.onVoteThreadException(ex);
                    } finally {
                        if (processor != null) {
                            processor.finish();
                        }
                        try {
                            ctrl.closeCommPortIfUnused();
                        } catch (RuntimeException e) {
                            Logger.logExceptionInfo(e, "Unexcepted exception in doVoting finally");
                        }
                        try {
                            ctrl.m_receiverEventMgr.notifyClientsOfJoinStarted();
                        } catch (RuntimeException ex) {
                            Logger.logExceptionInfo(ex, "Unexpected exception in call to notifyClientsOfJoinStarted");
                        }
                    }
                }
            }
        }

        /**
         * Order: channel, power and groups; start-voting polling options; SMA/TMA setup; Wi-Fi
         * avoidance; join-request polling; start polling last.
         */
        private void configureReceiverAndStartPolling() {
            ctrl.configureReceiver((byte) ReceiverServices.getReceiverSettings().getBaseChannel(), (byte) ReceiverServices.getReceiverSettings().getPowerLevel());
            ctrl.sendStartVotingPollingOptions();

            ctrl.setupForSMATMA();
            ctrl.configureWifiAvoidance();
            configureJoinRequestPolling();
            ctrl.startPolling();
        }

        /**
         * Revision 2 or later receivers always get a directive here: the during-voting settings
         * when polling is on, otherwise zeros that switch polling off.
         */
        private void configureJoinRequestPolling() {
            if (receiverSupportsJoinRequestPolling()) {
                JoinRequestPolling directive = new JoinRequestPolling();
                if (getPollForJoinRequests()) {
                    Logger.logDiagnosticInfo("Voting", "Poll for join requests turned on. Applying during voting settings.");
                    directive = getJoinRequestPollingSettings().getDuringVotingDirective();
                } else {
                    Logger.logDiagnosticInfo("Voting", "Poll for join requests turned off. Applying zero value directive.");
                    directive.setNumberOfGroupsToPollInBetweenJoinRequestPolling(0);
                    directive.setJoinRequestPollingIntervalInMsecs(0);
                }
                ctrl.sendDirective(directive);
            } else {
                Logger.logDiagnosticInfo("Joining", "Receiver does not support join request polling");
            }
        }

        private boolean getPollForJoinRequests() {
            return ReceiverServices.getReceiverSettingsFleetwoodHERF().getPollForJoinRequests();
        }

        private JoinRequestPollingSettings getJoinRequestPollingSettings() {
            return ReceiverServices.getReceiverSettingsFleetwoodHERF().getJoinRequestPollingSettings();
        }

        private boolean receiverSupportsJoinRequestPolling() {
            return ctrl.m_nMajorRev >= 0x02;
        }

        /**
         * The request flag is cleared only after the options were sent under a claimed processor;
         * when no processor is granted the flag stays set and the check repeats on the next 100 ms
         * pass.
         */
        private void checkForPollingOptionsUpdate() throws ReceiverCommException {
            if (ctrl.getPollingOptionsUpdateRequested()) {
                ReceiverHEVoteAndJoinConfirmProcessorNonInterruptible processor;
                processor = (ReceiverHEVoteAndJoinConfirmProcessorNonInterruptible) ctrl.requestToUsePort(ReceiverHEVoteAndJoinConfirmProcessorNonInterruptible.class);
                try {
                    if (processor != null) {
                        processor.setName("ReceiverHEVoteAndJoinConfirmProcessorNonInterruptible: checkForPollingOptionsUpdate");
                        ctrl.sendDuringVotingPollingOptions();
                        ctrl.m_bPollingOptionsUpdateRequested = false;
                    }
                } finally {
                    if (processor != null) {
                        processor.finish();
                    }
                }
            }
        }
    }

    /**
     * Gen 2 only: zero test versions, no prompt, no upload and zero questions, keeping the
     * clear-on-power-down choice; validate accepts this because it checks only one or more
     * versions.
     */
    protected void resetSMAOptions() {
        if (m_nMajorRev >= 0x02) {
            Gen2SMAOptions directive = new Gen2SMAOptions();
            directive.setClearAnswersOnPowerDown(m_bGen2ClearPadsOnPadPowerOff);
            directive.setNumberOfTestVersions(0);
            directive.setPromptForTestVersion(false);
            directive.setUploadAnswerFormatData(false);
            directive.setNumberOfQuestionsPerTestVersion(0);
            sendDirective(directive);
        }
    }

    /**
     * A Gen 2 mask with every key unlocked, used for joining, keypad reset and forced pad mode.
     */
    protected KeypadMaskHERF getUnlockAllKeysKeypadMask() {
        KeypadMaskHERF mask = new KeypadMaskGen2RF();
        mask.unlockAll();
        return mask;
    }

    /**
     * Locks the digits, arrows/jump, plus/minus, symbol, send and clear keys; the power key is not
     * in the list, so it stays usable after voting stops.
     */
    private KeypadMaskHERF getLockAllKeysButPowerKeypadMask() {
        final KeypadMaskHERF.Key[] allKeys = {
            null, //Unused first value
            KeypadMaskHERF.KEY_1,
            KeypadMaskHERF.KEY_2,
            KeypadMaskHERF.KEY_3,
            KeypadMaskHERF.KEY_4,
            KeypadMaskHERF.KEY_5,
            KeypadMaskHERF.KEY_6,
            KeypadMaskHERF.KEY_7,
            KeypadMaskHERF.KEY_8,
            KeypadMaskHERF.KEY_9,
            KeypadMaskHERF.KEY_0
        };
        KeypadMaskHERF mask = new KeypadMaskGen2RF();
        for (int i = 0; i < allKeys.length; i++) {
            // The first array slot is null and is skipped.
            if (allKeys[i] != null) {
                mask.lockKey(allKeys[i]);
            }
        }
        mask.lockKey(KeypadMaskGen2RF.KEYS_ARROWS_JUMP);
        mask.lockKey(KeypadMaskGen2RF.KEY_PLUS_MINUS);
        mask.lockKey(KeypadMaskGen2RF.KEY_SYM);
        mask.lockKey(KeypadMaskGen2RF.KEY_SEND);
        mask.lockKey(KeypadMaskGen2RF.KEY_CLEAR);
        return mask;
    }

    /**
     * The correct-answer display is turned off first, then the answer is sent for TMA and the SMA
     * directives for SMA; the send result is ignored.
     */
    private void setupForSMATMA() {
        turnOffTMACorrectAnswerOnPadsIfSupported();
        sendTMACorrectAnswerIfSupportedAndClientRequested(m_sCorrectAnswer);
        sendSMASetupDirectives();
    }

    /**
     * Gen 2 and SMA mode only. With no answer formats it configures one test version without
     * prompt or upload. Otherwise it uploads each version's formats and then reports the count and
     * the largest question count. Example: two versions with 20 and 25 questions give 2 versions
     * and 25 questions. The formats are cleared from the settings after sending, so the next
     * session uploads none unless they are set again.
     */
    protected void sendSMASetupDirectives() {
        if (m_nMajorRev >= 0x02) {
            if (m_byDeliveryMode == EIReceiverDeliveryMode.SMA) {
                ReceiverSettingsFleetwoodHERF receiverSettings = ReceiverServices.getReceiverSettingsFleetwoodHERF();
                Vector answerFormatArray = receiverSettings.getSMAModeAnswerFormats();
                int nArraySize = (answerFormatArray == null) ? 0 : answerFormatArray.size();
                SmaModeAnswerFormats answerFormats;
                byte[] byAnswerFormatArray;
                Gen2SMAOptions directive = new Gen2SMAOptions();
                directive.setClearAnswersOnPowerDown(m_bGen2ClearPadsOnPadPowerOff);
                if ((answerFormatArray == null) || (nArraySize < 1)) {
                    directive.setNumberOfTestVersions(1);
                    directive.setPromptForTestVersion(false);
                    directive.setUploadAnswerFormatData(false);
                    directive.setNumberOfQuestionsPerTestVersion(0);
                } else {
                    // Replaced on the first pass, since this branch runs only with at least one
                    // format set.
                    int maxNumQuestions = Integer.MIN_VALUE;

                    for (int ctr = 0; ctr < nArraySize; ctr++) {
                        answerFormats = (SmaModeAnswerFormats) answerFormatArray.elementAt(ctr);
                        byAnswerFormatArray = answerFormats.getAnswerMap();
                        maxNumQuestions = Math.max(maxNumQuestions, byAnswerFormatArray.length);
                        // A test version index outside 0 to 8, or more than 499 questions, throws
                        // here and ends the vote thread's setup.
                        sendSMAQuestionFormats(answerFormats.getTestVersion(), byAnswerFormatArray);
                    }
                    directive.setNumberOfTestVersions(nArraySize);
                    directive.setPromptForTestVersion(true);
                    directive.setUploadAnswerFormatData(true);
                    directive.setNumberOfQuestionsPerTestVersion(maxNumQuestions);
                }
                sendDirective(directive);
                receiverSettings.clearSMAModeAnswerFormats();
            }
        }
    }

    /**
     * Decides and closes while holding m_currentProcessorMutex as well as this object's monitor,
     * so the port is closed only when resolveCurrentProcessor reports no active processor.
     */
    protected synchronized void closeCommPortIfUnused() {
        ReceiverComm.ReceiverDataProcessor processor;
        Logger.logDiagnosticInfo("VotingPortReq", "Waiting for m_currentProcessorMutex - closeCommPortIfUnused");
        synchronized (m_currentProcessorMutex) {
            Logger.logDiagnosticInfo("VotingPortReq", "m_currentProcessorMutex access granted - closeCommPortIfUnused");
            processor = resolveCurrentProcessor();
            if (processor == null) {
                Logger.logDiagnosticInfo("VotingPortReq", "No active processor detected, closing serial port.");
                closeCommPort();
            } else {
                Logger.logDiagnosticInfo("VotingPortReq", "Cannot close serial port due to active processor: " + getCurrentProcessor().getName());
            }
        }
    }

    /**
     * Only clears the flag; the vote thread notices within about 100 ms, and waitForVotingToStop
     * waits for it to finish.
     */
    public void stopVoting() {
        Logger.logDiagnosticInfo("Voting", "stopVoting called");
        setVotingEnabled(false);
    }

    /**
     * Only clears the flag; a join thread inside a join-directive wait keeps waiting until the
     * reply or the timeout.
     */
    public void disableJoin() {
        Logger.logDiagnosticInfo("Voting", "disableJoin called");
        setJoinsEnabled(false);
    }

    /**
     * Ignored while joining is on. Otherwise waits up to 10 s for the previous join thread,
     * installs the client's roster, which rebuilds the batch processor, sends current statistics
     * and starts a new thread. The wait's result is ignored, so a new thread starts even after a
     * timeout.
     */
    public void enableJoin(IJoinClient client) throws InterruptionOfReceiverDetectionException {
        if (currentlyDetectingReceiver()) {
            throw new InterruptionOfReceiverDetectionException();
        }
        if (getJoinsEnabled() == false) {
            waitForThreadToFinish(m_joinThread, "join", 10);
            assignPadIDAddressPairs(client.getPadIDAddressPairs());

            m_receiverEventMgr.notifyClientsOfJoin(getJoinStats());
            doJoin();
        }
    }

    public void setJoinDiagnosticObserver(IJoinDiagnosticObserver observer) {
        m_joinDiagnosticObserver = observer;
    }

    /**
     * Returns true at once for a null or finished thread. Otherwise it checks every 100 ms and
     * returns false once the timeout passes, e.g. 10 s becomes 10000 ms. Interrupts are logged and
     * the waiting goes on.
     */
    private boolean waitForThreadToFinish(Thread thread, String threadName, int nSecondsTimeout) {
        final long MSEC_PER_SECOND = 1000L;
        boolean bReturnValue = true;
        if (isThreadActive(thread)) {

            Logger.logDiagnosticInfo("Voting", "waiting for prior " + threadName + " thread to finish.");
            long lStart = System.currentTimeMillis();
            long lEnd = lStart;
            long lSecTimeout = MSEC_PER_SECOND * nSecondsTimeout;
            while (isThreadActive(thread)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.logExceptionInfo(e, "Unexcepted exception");
                }
                lEnd = System.currentTimeMillis();
                if ((lEnd - lStart) > lSecTimeout) {
                    Logger.logDiagnosticInfo("Voting", "**WARNING** Timed out waiting for " + threadName + " thread to finish.");
                    return false;
                }
            }
            Logger.logDiagnosticInfo("Voting", "done waiting for prior " + threadName + " thread to finish.");
        }
        return bReturnValue;
    }

    private boolean isThreadActive(Thread thread) {
        return (thread != null && thread.isAlive());
    }

    public boolean waitForVotingToStop(int nSecondsTimeout) {
        Logger.logDiagnosticInfo("Voting", "Waiting for voting thread to finish. Timeout: " + nSecondsTimeout);
        return waitForThreadToFinish(m_voteThread, "vote", nSecondsTimeout);
    }

    /**
     * Channel number, count of joined pads and roster size, as sent to join observers.
     */
    protected OnJoinEventData getJoinStats() {
        return new OnJoinEventData(getChannelNumber(), getJoinedCount(), getTotalJoining());
    }

    protected int getTotalJoining() {
        return m_serialNumberPadIDList.size();
    }

    private int getChannelNumber() {
        return ReceiverServices.getReceiverSettings().getBaseChannel();
    }

    /**
     * Auto-send is possible only in TMA alpha mode; otherwise the flag bit in the polling options
     * stays clear.
     */
    private boolean getAutoSendKeypress() {
        if ((m_byDeliveryMode == EIReceiverDeliveryMode.TMA) && (m_bAlphaMode)) {
            return ReceiverServices.getReceiverSettings().getFleetwoodPadsAutoSendKeypress();
        } else {
            return false;
        }
    }

    private boolean getMaskResponses() {
        return ReceiverServices.getReceiverSettings().getFleetwoodPadsMaskResponses();
    }

    private boolean getIndicateCorrectAnswerOnPads() {
        return ReceiverServices.getReceiverSettings().getIndicateCorrectAnswerOnPads();
    }

    /**
     * Runs asynchronously; a reset takes at least the 4 s clear-answers toggle.
     */
    public void resetKeypads() {
        new ResetKeypadsThread(this).start();
    }

    /**
     * Claims the port with the configuration processor, turns off the correct-answer display and
     * toggles clear answers, then releases the port.
     */
    private static class ResetKeypadsThread extends Thread {

        private ReceiverComm.ReceiverDataProcessor m_rdp;
        private final EIFleetwoodHECommCtrl ctrl;
        
        private ResetKeypadsThread(EIFleetwoodHECommCtrl ctrl) {
            this(ctrl, "Reset-Keypads-Thread-" + StringUtil.padWithLeadingZeros( m_resetKeypadsThreadId++, 2));
        }
        
        private ResetKeypadsThread(EIFleetwoodHECommCtrl ctrl, String name) {
            super(name);
            this.ctrl = ctrl;
        }

        /**
         * The inner finally always releases the processor and closes an unused port; the outer
         * catch reports anything thrown outside that, including by the port request or the close.
         */
        public void run() {
            try {
                requestPort();
                try {
                    if (m_rdp != null) {
                        turnOffCorrectAnswerIndicator();
                        toggleClearAnswers();
                    }
                } catch (Exception ex) {
                    ctrl.onVoteThreadException(ex);
                } finally {
                    if (m_rdp != null) {
                        m_rdp.finish();
                    }
                    ctrl.closeCommPortIfUnused();
                }
            } catch (Exception exInner){
                ctrl.onVoteThreadException(exInner);
            }
        }

        /**
         * The thousands digit is not set here, so it stays 0.
         */
        private void toggleClearAnswers() {
            EIFleetwoodHECommCtrl.HERFPollingOptions options = ctrl.new HERFPollingOptions();
            options.setDeliveryMode(EIReceiverDeliveryMode.TMA);
            options.setKeypadLockoutMask(ctrl.getUnlockAllKeysKeypadMask());
            options.setMaskResponseWithAsterisksOnLCD(false);
            options.setPowerOn(true);
            options.sendOptionsWithClearAnswersToggle();
        }

        private void turnOffCorrectAnswerIndicator() {
            Logger.logDiagnosticInfo("ResetKeypads", "turning off correct answer indicator");
            ctrl.turnOffTMACorrectAnswerOnPadsIfSupported();
        }

        /**
         * A denied request leaves m_rdp null, so run sends nothing but still tries to close the
         * port.
         */
        private void requestPort() {
            try {
                m_rdp = ctrl.requestToUsePort(HEConfigurationProcessor.class);
                m_rdp.setName("HEConfigurationProcessor: resetKeypads");
            } catch (ReceiverCommException e) {
                Logger.logExceptionInfo(e, "Request to use port denied");
                m_rdp = null;
            }
        }
    }


    public void addOnJoinEvent(IJoinObserver listener) {
        m_receiverEventMgr.addOnJoinEvent(listener);
    }

    public void removeOnJoinEvent(IJoinObserver listener) {
        m_receiverEventMgr.removeOnJoinEvent(listener);
    }

    /**
     * The port number becomes a name, e.g. 3 gives "COM3".
     */
    public ReceiverTypes detectReceiver(int comPort) {
        return detectReceiver("COM" + comPort);
    }

    //Returns the detected receiver type, or null if no receiver was detected
    public synchronized com.zalritia.voting.ReceiverTypes detectReceiver(String strCommPort) {
        ReceiverTypes type = null;
        // save comm port in settings so setBaseChannel doesn't do change com port operation on us
        ReceiverServices.getReceiverSettings().setCommPort(strCommPort, false);
        boolean receiverDetected = internalDetectReceiver();
        if (receiverDetected) {
            try {
                ReceiverServices.getReceiverSettings().setBaseChannel(m_nBaseID);
                ReceiverServices.getReceiverSettings().setPowerLevel(m_byPowerLevel, true);
            } catch (Exception e) {
                receiverDetected = false;
                Logger.logDiagnosticInfo("Voting", "Detection was successful, but an exception occurred trying to record the new data in receiver settings");
                Logger.logExceptionInfo(e, null);
            }
        }
        if (isPortOpen()) {
            try {
                closeCommPort();
            } catch (RuntimeException e) {
                Logger.logExceptionInfo(e, "Unexcepted exception trying to close comm port in finally");
            }
        }
        if (receiverDetected) {
            if (getReceiverVersion().getMajorRevision() >= 2) {
                type = ReceiverTypes.GEN2RF;
            } else {
                type = ReceiverTypes.HERF;
            }
        }
        return type;
    }

    /**
     * Synchronized because wait(1000) needs this object's monitor; waiting releases it, so other
     * synchronized methods on this controller can run meanwhile. Detection succeeds when the
     * detection processor has finished within that second.
     */
    private synchronized boolean internalDetectReceiver() {
        boolean bRcvFound = false;
        ReceiverComm.ReceiverDataProcessor rdp = null;
        try {
            rdp = requestToUsePort(HERFReceiverDetectionProcessor.class);
            if (rdp != null) {
                super.sendBaseConfiguration();
                wait(1000);
                bRcvFound = rdp.isFinished();
                Logger.logDiagnosticInfo("Voting", "HERF Found: " + String.valueOf(bRcvFound));
            }
        } catch (InterruptedException ex) {
            Logger.logExceptionInfo(ex, "the wait for a response back from the receiver was illegally interrupted");
        } catch (Exception ex) {
            Logger.logExceptionInfo(ex, "the Fleetwood HERF Receiver could not be detected.");
        } finally {
            if (rdp != null) {
                rdp.finish();
            }
        }
        return bRcvFound;
    }

    /**
     * Fixed defaults: port 1, TMA mode and an empty correct answer.
     */
    public static class DefaultReceiverSettings implements IReceiverSettingsFleetwoodHERF {

        public int getComPort() {
            return 1;
        }

        //Default to TMA mode
        public EIReceiverDeliveryMode getDeliveryMode() {
            return EIReceiverDeliveryMode.TMA;
        }

        public String getCorrectAnswer() {
            return "";
        }
    }

    /**
     * Non-interruptible, so a join batch is not broken off while its reply is awaited. The
     * invite-complete reply finishes the processor before notifyAll, so the woken join thread
     * finds isFinished true; any other response is handled as a vote or join by the parent class.
     */
    protected static class ReceiverHEJoinBatchProcessor extends ReceiverHEVoteAndJoinConfirmProcessor {
        public boolean isInterruptible() {
            return false;
        }

        protected void processResponse(EIResponseNew r) {
            if (r.getDirective() == DIRECTIVE_JOIN_CONFIG) {
                finish();
                EIFleetwoodHECommCtrl ctrl = getReceiverComm();
                synchronized (ctrl.getJoinDirectiveMutex()) {
                    // inform join invite directive that we got our join response
                    (ctrl.getJoinDirectiveMutex()).notifyAll();
                }
            } else {
                //Pass off the response for additional processing
                super.processResponse(r);
            }
        }
    }

    /**
     * Same handling as the default processor but never interruptible; used for stop-voting
     * directives and option updates.
     */
    protected static class ReceiverHEVoteAndJoinConfirmProcessorNonInterruptible extends ReceiverHEVoteAndJoinConfirmProcessor {
        public boolean isInterruptible() {
            return false;
        }
    }

    /**
     * Handles keypad data for both joining and voting; interruptible unless set otherwise.
     */
    protected static class ReceiverHEVoteAndJoinConfirmProcessor extends ReceiverFleetwoodVoteProcessor {

        private boolean m_bInterruptible = true;

        protected PacketCreator getPacketCreator() {
            return new PacketCreatorMultiCharHE();
        }

        public void setInterruptible(boolean bInterruptible) {
            m_bInterruptible = bInterruptible;
        }

        public boolean isInterruptible() {
            return m_bInterruptible;
        }

        /**
         * Every keypad-data response marks its pad joined and sends join statistics that include
         * the response. A vote is then passed to clients unless the duplicate filter drops it,
         * while a join confirmation clears that serial's entries from the filter. A join-complete
         * reply here only logs a warning, and other directives are ignored.
         */
        protected void processResponse(EIResponseNew r) {

            if (r.getDirective() == DIRECTIVE_KEYPAD_DATA) {
                injectThousandsDigit(r);
                String sn = r.getPadSerialNumber();
                Logger.logDiagnosticInfo("Voting",
                                        "Marking " + sn + " joined.");
                getReceiverComm().markJoined(sn);
                OnJoinEventData joinData = getReceiverComm().getJoinStats();
                joinData.setResponse(r);
                m_receiverEventMgr.notifyClientsOfJoin(joinData);
                if (r.getJoinConfirmation() == false) {
                    if (responseNotDuplicate(r)){
                        EIResponseNew[] responses = {r};
                        m_receiverEventMgr.notifyClientsOfVote(responses);
                    } else {
                        Logger.logDiagnosticInfo("Voting", "Duplicate vote DROPPED: " + r.dump());
                    }
                } else { //Join response from pad
                    purgeResponseForThisSerialNumberFromFilter(r);
                }
            } else if (r.getDirective() == DIRECTIVE_JOIN_CONFIG) {
                Logger.logDiagnosticInfo("Voting", "**WARNING** Directive " + DIRECTIVE_JOIN_CONFIG + " made it to the default processor. " +
                                                    "This should mean that the join invite processor timed out and this " +
                                                    "processor got it instead.");
            }

        }

        /**
         * Revision 2 or later receivers add the thousands digit to the pad ID, e.g. pad 45 with
         * digit 2 becomes 2045.
         */
        private void injectThousandsDigit(EIResponseNew r) {
            if (getReceiverComm().getReceiverVersion().getMajorRevision() >= 2){
                int padID = r.getPadID();
                padID += 1000 * getReceiverComm().getThousandsDigit();
                r.setPadID(padID);
            }
        }

        private void purgeResponseForThisSerialNumberFromFilter(EIResponseNew r) {
            EIResponseDupFilter filter = getFilter();
            if (filter != null){
                filter.purgeResponsesFromSerialNumber(r.getPadSerialNumber());
            }
        }
        /**
         * Only pads whose revision byte is above 13 are checked against the filter; older pads,
         * responses without a battery/revision attribute, and a null filter always pass.
         */
        private boolean responseNotDuplicate(EIResponseNew r){
            EIResponseDupFilter filter = getFilter();
            boolean isDuplicate = false;
            if (filter != null){
                IPadAttribute[] attrs = r.getPadAttributes();
                for (int curIdx = 0; curIdx < attrs.length; curIdx++){
                    IPadAttribute curAttr = attrs[curIdx];
                    if (curAttr instanceof BatteryLevelPadRevisionRF){
                        BatteryLevelPadRevisionRF padAttributes = (BatteryLevelPadRevisionRF)curAttr;
                        if (padAttributes.getPadRevisionByte() > MAX_GEN1_PAD_REVISION){
                            isDuplicate = filter.isResponseDuplicate(r);
                            break;
                        }
                    }
                }
            }
            return !isDuplicate;
        }

        private EIResponseDupFilter getFilter(){
            return ((EIFleetwoodCommCtrl)m_receiverComm).getDuplicateResponseFilter();
        }
        
        protected EIFleetwoodHECommCtrl getReceiverComm() {
            return (EIFleetwoodHECommCtrl) m_receiverComm;
        }
    }

    protected static class HEConfigurationProcessor extends ReceiverDataProcessor {
        // If we're going down, this one needs to go in order to allow everything else to shutdown
        public boolean isInterruptible() {
            return false;
        }
    }

    /**
     * Power defaults to the highest level after the parent's reset.
     */
    protected void resetBaseConfigData() {
        super.resetBaseConfigData();
        m_byPowerLevel = POWER_LEVEL_HIGHEST;
    }

    protected byte getPowerLevel() {
        return m_byPowerLevel;
    }

    protected int getMSecsBeforeAllowingDupVote() {
        return ReceiverServices.getReceiverSettingsFleetwoodHERF().getMSecsBeforeAllowingDupVote();
    }

    /**
     * Built once on first use; a negative setting becomes Integer.MAX_VALUE, and later changes to
     * the setting do not reach an existing filter.
     */
    protected EIResponseDupFilter getDuplicateResponseFilter() {
        if (m_responseFilter == null) {
            int nMSecsBeforeAllowingDupVote = getMSecsBeforeAllowingDupVote();
            if (nMSecsBeforeAllowingDupVote < 0) {
                nMSecsBeforeAllowingDupVote = Integer.MAX_VALUE;
            }
            m_responseFilter = new EIResponseDupFilter(nMSecsBeforeAllowingDupVote);
        }
        return m_responseFilter;
    }

    public SerialNumberPadIDList getSerialNumberPadIDList() {
        return m_serialNumberPadIDList;
    }

    protected void setPadIDAddressPairs(PadIDAddressPair[] padIDAddressPairArray) {
        assignPadIDAddressPairs(padIDAddressPairArray);
    }

    protected int getMaxPadID() {
        return m_nMaxPadID;
    }

    /**
     * Accepts -1 (unset) or 1 to 1000; e.g. 0 or 1001 throws IllegalArgumentException.
     */
    protected void setMaxPadID(int nMaxPadID) {
        int nLocalMaxPadId = getMaxPadsSupported();
        if ((nMaxPadID != -1) && ((nMaxPadID < 1) || (nMaxPadID > nLocalMaxPadId))) {
            throw new IllegalArgumentException("Illegal max pad ID <" + nMaxPadID +
                    ">. Can only be -1 or 1 thru " + nLocalMaxPadId + " inclusive.");
        }
        m_nMaxPadID = nMaxPadID;
    }

    public int getMaxPadsSupported(){
        return 1000;
    }
    /**
     * Carries joined marks over from the old roster first, then builds a new list, a batch
     * container with the diagnostic adapter and a new batch processor. The processor is set to 1
     * all-pad cycle and then the configured number of unjoined-only cycles before switching back.
     */
    protected void assignPadIDAddressPairs(PadIDAddressPair[] padIDAddressPairArray) {
        updatePadIDAddressPairs(padIDAddressPairArray);

        m_serialNumberPadIDList = createSerialList(padIDAddressPairArray);

        PadIDAddressPairBatches padIDAddressPairArrayContainer = new PadIDAddressPairBatches();
        padIDAddressPairArrayContainer.setList(m_serialNumberPadIDList);
        padIDAddressPairArrayContainer.setListener(
                new JoinDiagnosticObserverAdapter(m_joinDiagnosticObserver));

        m_joinBatchProcessor = new JoinBatchProcessor(padIDAddressPairArrayContainer);
        m_joinBatchProcessor.setTotalAllCyclesBeforeSwitchingToUnjoinedCycles(1);

        int unjoinedCyclesInBetweenWholeRosterCycles = getUnjoinedCyclesInBetweenWholeRosterCycles();
        m_joinBatchProcessor.setTotalUnjoinedCyclesBeforeSwitchingToAllCycles(unjoinedCyclesInBetweenWholeRosterCycles);
    }

    private SerialNumberPadIDList createSerialList(PadIDAddressPair[] padIDAddressPairArray) {
        SerialNumberPadIDList list;

        list = new SerialNumberPadIDList(padIDAddressPairArray);
        list.addOnChangeListener(new JoinStatsUpdater());
        return list;
    }

    private int getUnjoinedCyclesInBetweenWholeRosterCycles() {
        return ReceiverServices.getReceiverSettingsFleetwoodHERF().getUnjoinedCyclesInBetweenWholeRosterCycles();
    }

    /**
     * Only rosters of equal size are compared, pair by pair in order. Joined marks are copied
     * until the first pair whose address or ID differs; then joined marks on the old list are
     * reset, if joins and voting are idle, and copying stops. A null array changes nothing.
     */
    protected void updatePadIDAddressPairs(PadIDAddressPair[] newPadIDAddressPairArray) {
        if (m_serialNumberPadIDList != null) {
            if ((newPadIDAddressPairArray != null) && (m_serialNumberPadIDList.size() == newPadIDAddressPairArray.length)) {

                NonRemovableIterator iterator = m_serialNumberPadIDList.getIterator();
                PadIDAddressPair oldPadIDAddressPair;
                PadIDAddressPair newPadIDAddressPair;
                int index = 0;
                while (iterator.hasNext()) {
                    oldPadIDAddressPair = (PadIDAddressPair) iterator.next();
                    newPadIDAddressPair = newPadIDAddressPairArray[index++];
                    if ((oldPadIDAddressPair.getPadAddress() != newPadIDAddressPair.getPadAddress()) ||
                            (oldPadIDAddressPair.getPadIDAsString().compareTo(newPadIDAddressPair.getPadIDAsString()) != 0)) {
                        resetNumJoinedResponsePads();
                        break;
                    }
                    // set for potential update of batches
                    if (oldPadIDAddressPair.isJoined() == true) {
                        newPadIDAddressPair.markJoined();
                    }
                }
            }
        }
    }

    /**
     * Walks the whole roster on each call; 0 when there is no roster.
     */
    public int getJoinedCount() {

        int count = 0;

        if (m_serialNumberPadIDList != null) {
            NonRemovableIterator iterator = m_serialNumberPadIDList.getIterator();
            PadIDAddressPair pair;
            while (iterator.hasNext()) {
                pair = (PadIDAddressPair) iterator.next();
                if (pair.isJoined() == true) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Returns false without changing anything while a join batch is in flight or voting is on.
     */
    public boolean resetNumJoinedResponsePads() {
        // Needs to validate that joins/voting are not active.
        boolean bReturnValue = false;
        if ((areJoinsActive() == false) && (isVoting() == false)) {
            if (m_serialNumberPadIDList != null) {
                NonRemovableIterator iterator = m_serialNumberPadIDList.getIterator();
                PadIDAddressPair pair;
                while (iterator.hasNext()) {
                    pair = (PadIDAddressPair) iterator.next();
                    pair.markNotJoined();
                }
            }
            bReturnValue = true;
        }
        return bReturnValue;
    }

    public boolean hasJoinClients() {
        return m_receiverEventMgr.getJoinClientCount() > 0;
    }

    /**
     * Matching ignores case and does not stop at the first hit, so every pair with that serial is
     * marked.
     */
    public void markJoined(String strSerialNumber) {
        boolean bFound = false;
        if (m_serialNumberPadIDList != null) {
            if (m_serialNumberPadIDList.size() == 0) {
                Logger.logDiagnosticInfo("Voting", "**WARNING** SerialNumberPadIDList is empty (this is normal in Gen2 K12 mode)");
            }
            NonRemovableIterator iterator = m_serialNumberPadIDList.getIterator();
            PadIDAddressPair pair;
            while (iterator.hasNext()) {
                pair = (PadIDAddressPair) iterator.next();
                if (pair.getPadIDAsString().equalsIgnoreCase(strSerialNumber)) {
                    pair.markJoined();
                    bFound = true;
                }
            }
        } else {
            Logger.logDiagnosticInfo("Voting", "**WARNING** SerialNumberPadIDList is null (this is normal in Gen2 K12 mode)");
        }
        if (bFound == false) {
            Logger.logDiagnosticInfo("Voting", "**WARNING** could not find serial number " + strSerialNumber + " to mark as joined.");
        }
    }

    /**
     * Revision 2 or later receivers use their own join-directive timeout setting.
     */
    protected int getJoinDirectiveTimeoutInMsec() {
        if (m_nMajorRev >= 0x02) {
            return ReceiverServices.getReceiverSettingsFleetwoodHERF().getGen2JoinDirectiveTimeoutInMSec();
        } else {
            return ReceiverServices.getReceiverSettingsFleetwoodHERF().getJoinDirectiveTimeoutInMSec();
        }
    }

    public int getJoinInviteBatchSizeDuringVoting() {
        return ReceiverServices.getReceiverSettingsFleetwoodHERF().getJoinInviteBatchSizeDuringVoting();
    }

    protected int getMSecsToWaitInBetweenJoinInvitesBeforeVoting() {
        return ReceiverServices.getReceiverSettingsFleetwoodHERF().getMSecsToWaitBetweenJoinsBeforeVoting();
    }

    public int getMSecsToWaitInBetweenJoinInvitesDuringVoting() {
        return ReceiverServices.getReceiverSettingsFleetwoodHERF().getMSecsToWaitBetweenJoinsDuringVoting();
    }

    /**
     * Always returns the same object, so waits and notifications in different threads meet on it.
     */
    public synchronized Object getJoinDirectiveMutex() {
        return m_joinDirectiveMutex;
    }

    public Object getVoteThreadRunningMutex() {
        return m_voteThreadMutex;
    }

    /**
     * Opens the port, sends channel, power and groups, allows 1.5 s, then closes the port unless a
     * processor still holds it; an interrupt becomes VotingRuntimeException.
     */
    public void configureReceiver()
            throws ReceiverCommException {
        Logger.logDiagnosticInfo("Voting", "Config receiver: opening comm port");
        openCommPort();
        try {
            Logger.logDiagnosticInfo("Voting", "Config receiver: Configuring base channel");
            configureReceiver((byte) ReceiverServices.getReceiverSettings().getBaseChannel(), (byte) ReceiverServices.getReceiverSettings().getPowerLevel());
            Thread.sleep(1500); //Give the receiver a little time to get ready
            Logger.logDiagnosticInfo("Voting", "Config receiver: Configure Receiver complete");
        } catch (InterruptedException ex) {
            throw new VotingRuntimeException("Unexpected InterruptedException");
        } finally {
            closeCommPortIfUnused();
        }
    }

    private KeypadMaskHERF getClientKeypadMask() {
        return ReceiverServices.getReceiverSettingsFleetwoodHERF().getKeypadMask();
    }

    private boolean getUseWifiAvoidConfigInSMAAnswerFormatUpload() {
        return ReceiverServices.getReceiverSettingsFleetwoodHERF().getUseWifiAvoidConfigInSMAAnswerFormatUpload();
    }
    /**
     * Parsing the response also stores the revision, base ID and power on the controller, whether
     * or not detection then counts as confirmed.
     */
    protected static class HERFReceiverDetectionProcessor extends ReceiverComm.ReceiverDetectionProcessor {

        public boolean responseConfirmsReceiverDetection(String strResponse) {
            boolean bReturnValue = false;
            Logger.logDiagnosticInfo("Voting", String.valueOf(strResponse.length()));
            bReturnValue = getReceiverComm().parseSendBaseConfigResponse(strResponse);

            return bReturnValue;
        }

        private EIFleetwoodHECommCtrl getReceiverComm() {
            return (EIFleetwoodHECommCtrl) m_receiverComm;
        }
    }

    /**
     * Every pair added to the roster sends fresh join statistics to clients.
     */
    public class JoinStatsUpdater implements SerialNumberPadIDList.IChangeListener {

        public void onListAdd(PadIDAddressPair pair) {
            m_receiverEventMgr.notifyClientsOfJoin(getJoinStats());
        }
    }

    /**
     * True only while the current processor is the join-batch processor, i.e. while a batch is
     * awaiting its reply.
     */
    public boolean areJoinsActive() {
        return getCurrentProcessor() instanceof ReceiverHEJoinBatchProcessor;
    }

    /**
     * In SMA mode answers are cleared by sending the options twice, clear on and then off at least
     * 4 s apart; TMA sends them once without clearing.
     */
    private void sendStartVotingPollingOptions() {
        boolean bClearAnswers = (m_byDeliveryMode == EIReceiverDeliveryMode.SMA);
        HERFPollingOptions pollingOptions = getStartVotingPollingOptions();
        pollingOptions.setClearAnswers(bClearAnswers);
        if (m_byDeliveryMode == EIReceiverDeliveryMode.SMA) {
            pollingOptions.sendOptionsWithClearAnswersToggle();
        } else {
            pollingOptions.sendOptions();
        }
    }

    /**
     * Starts from the client's keypad mask in the settings and also locks the send key when
     * auto-send applies.
     */
    protected HERFPollingOptions getStartVotingPollingOptions() {
        KeypadMaskHERF mask = getClientKeypadMask();
        if (getAutoSendKeypress() == true) {
            mask.lockKey(KeypadMaskGen2RF.KEY_SEND);
        }
        HERFPollingOptions options = new HERFPollingOptions();
        options.setDeliveryMode(m_byDeliveryMode);
        options.setKeypadLockoutMask(mask);
        options.setMaskResponseWithAsterisksOnLCD(getMaskResponses());
        options.setPowerOn(true);
        options.setUseWifiAvoidConfigInSMAAnswerFormatUpload(getUseWifiAvoidConfigInSMAAnswerFormatUpload());
        options.setThousandsDigit(getThousandsDigit());
        return options;
    }

    /**
     * Resends the start-voting options without clearing answers, then the Gen 2 options from the
     * settings.
     */
    protected void sendDuringVotingPollingOptions() {
        HERFPollingOptions options = getStartVotingPollingOptions();
        options.setClearAnswers(false);
        options.sendOptions();
        sendDirective(ReceiverServices.getReceiverSettingsFleetwoodHERF().getGen2Options());
    }

    /**
     * Keypads keep power and stay in the current mode, but every answer key is locked and answers
     * are not cleared.
     */
    private void sendStopVotingPollingOptions() {
        KeypadMaskHERF mask = getLockAllKeysButPowerKeypadMask();
        HERFPollingOptions options = new HERFPollingOptions();
        options.setClearAnswers(false);
        options.setDeliveryMode(m_byDeliveryMode);
        options.setKeypadLockoutMask(mask);
        options.setMaskResponseWithAsterisksOnLCD(false);
        options.setPowerOn(true);
        options.sendOptions();
    }

    public void diagnosticMode(boolean bDiagnosticMode) {
    }

    /**
     * Sends power off, waits 4 s, then power on, under the configuration processor; a denied claim
     * throws before anything is sent.
     */
    public void powerDown() throws ReceiverCommException {
        ReceiverComm.ReceiverDataProcessor rdp = null;
        rdp = requestToUsePort(HEConfigurationProcessor.class);
        try {
            if (rdp != null) {
                rdp.setName("HEConfigurationProcessor: powerDown");

                HERFPollingOptions options = new HERFPollingOptions();
                options.setPowerOn(false);
                options.sendOptions();

                Thread.sleep(4000); // ensure that directive is fully processed before reversing panel state
                options = new HERFPollingOptions();
                options.setPowerOn(true);
                options.sendOptions();
            }
        } catch (InterruptedException e) {
            throw new VotingRuntimeException("Unexpected InterruptedException");
        } finally {
            if (rdp != null) {
                rdp.finish();
            }
            if (isPortOpen()) {
                closeCommPortIfUnused();
            }
        }
    }

    /**
     * Opens and closes the port directly, without claiming it through requestToUsePort, and always
     * closes it afterwards.
     */
    public void forcePadMode(com.zalritia.voting.EIReceiverDeliveryMode receiverDeliveryMode) throws OpenPortFailException {
        try {
            openCommPort();
            HERFPollingOptions options = new HERFPollingOptions();
            options.setClearAnswers(false);
            options.setDeliveryMode(receiverDeliveryMode);
            options.setKeypadLockoutMask(getUnlockAllKeysKeypadMask());
            options.setMaskResponseWithAsterisksOnLCD(false);
            options.setPowerOn(true);

            options.sendOptions();
        } finally {
            closeCommPort();
        }
    }

    /**
     * A join request from a roster pad marks that pad as having requested to join; a serial not in
     * the roster is passed to clients instead.
     */
    protected class JoinRequestBroadcaster implements IJoinRequestListener {

        public void onRequest(JoinRequest request) {
            boolean bFound = false;
            NonRemovableIterator iterator = m_serialNumberPadIDList.getIterator();
            PadIDAddressPair pad;
            while (iterator.hasNext()) {
                pad = (PadIDAddressPair) iterator.next();
                if (pad.getPadIDAsString().equalsIgnoreCase(request.getSerialNumber())) {
                    bFound = true;
                    pad.markJoinRequested();
                    break;
                }
            }
            if (bFound == false) {
                notifyEventManager(request);
            }
        }

        protected void notifyEventManager(JoinRequest request) {
            m_receiverEventMgr.notifyClientsOfJoinRequest(request);
        }
    }

    /**
     * Observers receive their own copies of the batch, defect and repeat vectors; nothing happens
     * when no observer was set.
     */
    static class JoinDiagnosticObserverAdapter implements PadIDAddressPairBatches.IPadIDAddressPairBatchesListener {

        private IJoinDiagnosticObserver m_observer;

        public JoinDiagnosticObserverAdapter(IJoinDiagnosticObserver observer) {
            m_observer = observer;
        }

        public void onCompleteCycle() {
        }

        public void onBatchBuilt(PadIDAddressPair[] batch,
                Vector defects,
                Vector repeats) {
            if (m_observer != null) {
                Vector batchVector = new Vector();

                Vector defectsClone = new Vector();
                Vector repeatsClone = new Vector();
                repeatsClone.addAll(repeats);
                defectsClone.addAll(defects);
                for (int i = 0; i < batch.length; i++) {
                    batchVector.add(batch[i]);
                }
                m_observer.onBatchSending(batchVector, defectsClone, repeatsClone);
            }
        }
    }

    /**
     * Qualifying bytes are 1 followed by the default encryption key cast to one byte.
     */
    public class BaseCommandStartPollingHE extends BaseCommand {

        public BaseCommandStartPollingHE() {
            super();
        }

        public byte[] getQualifyingBytes() {
            byte[] byRetVal = new byte[2];
            byRetVal[0] = 1;
            byRetVal[1] = getEncryptionKeyAsByte();
            return byRetVal;
        }

        private byte getEncryptionKeyAsByte() {
            ReceiverServices.EncryptionServices.setCurrentEncryptionKeyToDefault();
            return (byte) ReceiverServices.getCurrentEncryptionKey();
        }
    }

    /**
     * A non-static inner class, so buildByte1 reads the controller's alpha mode and auto-send
     * state when the bytes are built, not when the options object is created. It is sent as
     * directive 0x0A with four bytes: flags, mode byte and the two keypad mask bytes.
     */
    class HERFPollingOptions implements IFleetwoodDirective {

        private KeypadMaskHERF m_keypadLockoutMask = new KeypadMaskHERF();
        private boolean m_bClearConfirmationBuffer_ClearAnswers = false;
        private EIReceiverDeliveryMode m_deliveryMode = EIReceiverDeliveryMode.TMA;
        private boolean m_bPowerOn = true;
        private boolean m_bMaskResponseWithAsterisksOnLCD = false;
        private boolean m_bUseWifiAvoidConfigInSMAAnswerFormatUpload = false;
        private int thousandsDigit;
        
        public HERFPollingOptions() {
        }

        void sendOptions() {
            sendDirective(this);
        }

        public byte getID() {
            return (byte) 0x0A; // 10
        }

        public byte[] getQualifyingBytes() {
            byte[] byArray = new byte[4];
            byArray[0] = buildByte1();
            byArray[1] = buildByte2();
            Logger.logDiagnosticInfo("Voting", "Keypad lock mask:\r\n" + m_keypadLockoutMask.diagnosticDump());
            byArray[2] = m_keypadLockoutMask.getBytes()[0];
            byArray[3] = m_keypadLockoutMask.getBytes()[1];
            return byArray;
        }

        /**
         * Example: power on, alpha mode and auto-send give 0x01 | 0x10 | 0x40 = 0x51; clearing
         * answers adds 0x08 here and also in the second byte.
         */
        protected byte buildByte1() {
            byte byRetVal = (byte) 0x00;
            if (m_bPowerOn == true) {
                byRetVal |= 0x01;
            }
            if (m_bMaskResponseWithAsterisksOnLCD == true) {
                byRetVal |= 0x02;
            }
            if (m_bAlphaMode == true) {
                byRetVal |= 0x10;
            }
            if (m_bClearConfirmationBuffer_ClearAnswers == true) {
                byRetVal |= 0x08;
            }
            if (getAutoSendKeypress()) {
                byRetVal |= 0x40;
            }
            if (m_bUseWifiAvoidConfigInSMAAnswerFormatUpload){
                byRetVal |= 0x80;
            }
            return byRetVal;
        }

        /**
         * The mode code comes from translateDeliveryMode; the thousands digit sits in the top two
         * bits, so 1 gives 0x40, 2 gives 0x80 and 3 gives 0xC0.
         */
        protected byte buildByte2() {
            byte byRetVal;
            byRetVal = EIFleetwoodHECommCtrl.this.translateDeliveryMode(m_deliveryMode);
            if (m_bClearConfirmationBuffer_ClearAnswers == true) {
                byRetVal += 0x08;
            }
            
            if (thousandsDigit >= 2){
                byRetVal |= 0x80;
            }
            
            if ((thousandsDigit == 1) || (thousandsDigit == 3)){
                byRetVal |= 0x40;
            }
            return byRetVal;
        }

        /**
         * Both setters write the same flag.
         */
        protected void setClearConfirmationBuffer(boolean bClearAnswers) {
            m_bClearConfirmationBuffer_ClearAnswers = bClearAnswers;
        }

        protected void setClearAnswers(boolean bClearAnswers) {
            m_bClearConfirmationBuffer_ClearAnswers = bClearAnswers;
        }

        protected void setMaskResponseWithAsterisksOnLCD(boolean bMaskResponseWithAsterisksOnLCD) {
            m_bMaskResponseWithAsterisksOnLCD = bMaskResponseWithAsterisksOnLCD;
        }

        protected void setPowerOn(boolean bPowerOn) {
            m_bPowerOn = bPowerOn;
        }

        protected void setUseWifiAvoidConfigInSMAAnswerFormatUpload(boolean bUseWifiAvoidConfig) {
            m_bUseWifiAvoidConfigInSMAAnswerFormatUpload = bUseWifiAvoidConfig;
        }

        protected void setDeliveryMode(com.zalritia.voting.EIReceiverDeliveryMode deliveryMode) {
            m_deliveryMode = deliveryMode;
        }

        protected void setKeypadLockoutMask(KeypadMaskHERF keypadLockoutMask) {
            m_keypadLockoutMask = keypadLockoutMask;
        }

        //Sends the options with clear answers on, waits, then sends them again with clear answers off
        public void sendOptionsWithClearAnswersToggle() {
            setClearAnswers(true);
            Logger.logDiagnosticInfo("ClearAnswers", "setting polling options - clear answers: " + m_bClearConfirmationBuffer_ClearAnswers);
            sendOptions();

            // The timing manager holds the second send until 4000 ms have passed since the last
            // directive with this ID; the flag is left false afterwards.
            int waitMillis = 4000;
            Logger.logDiagnosticInfo("ClearAnswers", "waiting " + waitMillis + " msecs since last polling options");
            getTimingManager().ensureMSecSinceDirective(getID(), waitMillis);

            setClearAnswers(false);
            Logger.logDiagnosticInfo("ClearAnswers", "setting polling options - clear answers: " + m_bClearConfirmationBuffer_ClearAnswers);
            sendOptions();
        }
        
        public void setThousandsDigit(int thousands){
            if ((thousands < 0) || (thousands > 3)) {
                throw new IllegalArgumentException("Thousands digit must be between 0 and 3, inclusive");
            }
            thousandsDigit = thousands;
        }
    }

    /**
     * Six fixed instances with configuration bytes 0x11 to 0x16; the configuration ID is the byte
     * minus 16, so 0x11 is 1 and 0x16 is 6. fromID returns AVOID_NONE for an unknown ID, and the
     * qualifying bytes are the configuration byte and the default key.
     */
    public static class BaseCommandWifiAvoidance
            extends BaseCommand {

        public static final BaseCommandWifiAvoidance AVOID_LOWER_THIRD = new BaseCommandWifiAvoidance((byte) 0x11, "Avoid Lower Third");
        public static final BaseCommandWifiAvoidance AVOID_UPPER_THIRD = new BaseCommandWifiAvoidance((byte) 0x12, "Avoid Upper Third");
        public static final BaseCommandWifiAvoidance AVOID_MIDDLE_THIRD = new BaseCommandWifiAvoidance((byte) 0x13, "Avoid Middle Third");
        public static final BaseCommandWifiAvoidance AVOID_NONE = new BaseCommandWifiAvoidance((byte) 0x14, "Avoid None");
        public static final BaseCommandWifiAvoidance AVOID_LOWER_TWO_THIRDS = new BaseCommandWifiAvoidance((byte) 0x15, "Avoid Lower Two-Thirds");
        public static final BaseCommandWifiAvoidance AVOID_UPPER_TWO_THIRDS = new BaseCommandWifiAvoidance((byte) 0x16, "Avoid Upper Two-Thirds");
        public static final BaseCommandWifiAvoidance[] ALL = {
            AVOID_LOWER_THIRD,
            AVOID_UPPER_THIRD,
            AVOID_MIDDLE_THIRD,
            AVOID_NONE,
            AVOID_LOWER_TWO_THIRDS,
            AVOID_UPPER_TWO_THIRDS,};
        private byte avoidanceConfigurationByte;
        private String description;

        private BaseCommandWifiAvoidance(byte byCmdFirst, String description) {
            super();
            avoidanceConfigurationByte = byCmdFirst;
            this.description = description;
        }

        public String toString() {
            return description;
        }

        public int getConfigurationID() {
            return avoidanceConfigurationByte - (byte) 0x0F - 1;
        }

        public static BaseCommandWifiAvoidance fromID(int id) {
            BaseCommandWifiAvoidance avoidance;
            BaseCommandWifiAvoidance retVal = AVOID_NONE;
            for (int i = 0; i < ALL.length; i++) {
                avoidance = ALL[i];
                if (avoidance.getConfigurationID() == id) {
                    retVal = avoidance;
                    break;
                }
            }
            return retVal;
        }

        public byte[] getQualifyingBytes() {
            byte[] byRetVal = new byte[2];
            byRetVal[0] = avoidanceConfigurationByte;
            byRetVal[1] = getEncryptionKeyAsByte();
            return byRetVal;
        }

        private byte getEncryptionKeyAsByte() {
            ReceiverServices.EncryptionServices.setCurrentEncryptionKeyToDefault();
            return (byte) ReceiverServices.getCurrentEncryptionKey();
        }
    }

    /**
     * Sent as directive 0x18 with the interval in tenths of a second and the group count. Example:
     * the default 1500 ms becomes 15, with 2 groups. The interval setter accepts 0 to 25599 and
     * rounds down to whole 100 ms, so the largest encoded value is 255; the group count is cast to
     * a byte without a range check.
     */
    public static class JoinRequestPolling implements IFleetwoodDirective {

        public static final byte ID = (byte) 0x18;
        private int joinRequestPollingIntervalInMsecs = 1500;
        private int numberOfGroupsToPollInBetweenJoinRequestPolling = 2;

        public byte getID() {
            return ID;
        }

        public byte[] getQualifyingBytes() {
            int msecsToTenthsOfSecondsDivisor = 100;
            byte[] byRetVal = new byte[2];
            byRetVal[0] = (byte) (this.joinRequestPollingIntervalInMsecs / msecsToTenthsOfSecondsDivisor);
            byRetVal[1] = (byte) numberOfGroupsToPollInBetweenJoinRequestPolling;
            return byRetVal;
        }

        public int getJoinRequestPollingIntervalInMsecs() {
            return joinRequestPollingIntervalInMsecs;
        }

        public void setJoinRequestPollingIntervalInMsecs(int msecs) {
            if ((msecs < 0) || (msecs > 25599)) {
                throw new IllegalArgumentException("Interval value must be between 0 and 25599, inclusive.");
            }
            joinRequestPollingIntervalInMsecs = (msecs / 0x64) * 0x64;
        }

        public int getNumberOfGroupsToPollInBetweenJoinRequestPolling() {
            return numberOfGroupsToPollInBetweenJoinRequestPolling;
        }

        public void setNumberOfGroupsToPollInBetweenJoinRequestPolling(int groups) {
            this.numberOfGroupsToPollInBetweenJoinRequestPolling = groups;
        }
    }

    /**
     * Sent as directive 0x16 with one flag byte: 0x20 dump answers, 0x10 ping, 0x08 disable power
     * button, 0x04 global message, 0x02 correct answer, 0x01 login. Example: correct answer plus
     * login gives 0x03. Turning on dump answers also turns on ping.
     */
    public static class Gen2Options implements IFleetwoodDirective {

        private boolean m_bDisplayGlobalMessage = false;
        private boolean m_bDisableK12ModePowerButton = false;
        private boolean m_bDisplayTMACorrectResponseOnPad = false;
        private boolean m_bRequireLogin = false;
        private boolean m_bPingAllJoinedPads = false;
        private boolean m_bDumpAnswersFromAllJoinedKeypads = false;

        public byte getID() {
            return (byte) 0x16;
        }

        public byte[] getQualifyingBytes() {
            byte[] byArray = new byte[1];
            byArray[0] = getOptionsByte();
            return byArray;
        }

        protected byte getOptionsByte() {
            byte byReturnVal = 0;
            if (m_bDumpAnswersFromAllJoinedKeypads) {
                byReturnVal |= 0x20;
            }
            if (m_bPingAllJoinedPads) {
                byReturnVal |= 0x10;
            }
            if (m_bDisableK12ModePowerButton) {
                byReturnVal |= 0x08;
            }
            if (m_bDisplayGlobalMessage) {
                byReturnVal |= 0x04;
            }
            Logger.logDiagnosticInfo("Voting", "Sending directive: show correct answer on pads: " + m_bDisplayTMACorrectResponseOnPad);
            if (m_bDisplayTMACorrectResponseOnPad) {
                byReturnVal |= 0x02;
            }
            if (m_bRequireLogin) {
                byReturnVal |= 0x01;
            }
            return byReturnVal;
        }

        public void setDisableK12ModePowerButton(boolean bVal) {
            m_bDisableK12ModePowerButton = bVal;
        }

        public void setDisplayGlobalMessage(boolean bVal) {
            m_bDisplayGlobalMessage = bVal;
        }

        public void setDisplayTMACorrectResponseOnPad(boolean bVal) {
            m_bDisplayTMACorrectResponseOnPad = bVal;
        }

        public void setRequireLogin(boolean bVal) {
            m_bRequireLogin = bVal;
        }

        public void setPingAllJoinedKeypads(boolean bVal) {
            m_bPingAllJoinedPads = bVal;
        }

        public void setDumpAnswersFromAllJoinedKeypads(boolean bVal) {
            m_bDumpAnswersFromAllJoinedKeypads = bVal;
            setPingAllJoinedKeypads(bVal);
        }
    }

    /**
     * Sent as directive 20: a flag byte, then the per-version question count as high and low
     * bytes. validate runs first: one version allows 0 to 999 questions, more than one allows 0 to
     * 499, and zero versions are not checked.
     */
    public static class Gen2SMAOptions
            implements IFleetwoodDirective {

        private boolean clearAnswersOnPowerDown;
        private int     numberOfTestVersions;
        private boolean promptForTestVersion;
        private boolean uploadAnswerFormatData;
        private int     numberOfQuestionsPerTestVersion;

        public byte getID() {
            return (byte) 20;
        }

        public byte[] getQualifyingBytes() {
            validate();
            byte[] byRetVal = new byte[3];
            byRetVal[0] = buildByte1();
            byRetVal[1] = ByteUtil.getMSB((short) numberOfQuestionsPerTestVersion);
            byRetVal[2] = ByteUtil.getLSB((short) numberOfQuestionsPerTestVersion);
            return byRetVal;
        }

        void validate() {
            if ((numberOfTestVersions == 1) &&
                    ((numberOfQuestionsPerTestVersion < 0) || (numberOfQuestionsPerTestVersion > MAX_QUESTIONS_FOR_SINGLE_TEST_WITH_NO_ANSWER_FORMATS))) {
                throw new IllegalArgumentException("Illegal number of test questions for a single test version: " + numberOfQuestionsPerTestVersion +
                        ". Must be between 0 and " + MAX_QUESTIONS_FOR_SINGLE_TEST_WITH_NO_ANSWER_FORMATS + ", inclusive.");
            }
            if ((numberOfTestVersions > 1) &&
                    ((numberOfQuestionsPerTestVersion < 0) || (numberOfQuestionsPerTestVersion > MAX_QUESTIONS_FOR_ANSWER_FORMATS))) {
                throw new IllegalArgumentException("Illegal number of test questions for multiple test version: " + numberOfQuestionsPerTestVersion +
                        ". Must be between 1 and " + MAX_QUESTIONS_FOR_ANSWER_FORMATS + ", inclusive.");
            }
        }

        /**
         * Bit 0x20 is set when answers are NOT cleared on power down. Bits 0x10, 0x08 and 0x04
         * hold the version count minus one, so 1 gives 0 and 8 gives 0x1C; 0 also encodes as 0.
         * Example: three versions with prompt and upload, clearing on power down, give 0x08 | 0x02
         * | 0x01 = 0x0B.
         */
        protected byte buildByte1() {
            byte byReturnVal = 0;
            if (!clearAnswersOnPowerDown) {
                byReturnVal |= 0x20;
            }
            if (numberOfTestVersions == 5 ||
                    numberOfTestVersions == 6 ||
                    numberOfTestVersions == 7 ||
                    numberOfTestVersions == 8) {
                byReturnVal |= 0x10;
            }
            if (numberOfTestVersions == 3 ||
                    numberOfTestVersions == 4 ||
                    numberOfTestVersions == 7 ||
                    numberOfTestVersions == 8) {
                byReturnVal |= 0x08;
            }
            if (numberOfTestVersions == 2 ||
                    numberOfTestVersions == 4 ||
                    numberOfTestVersions == 6 ||
                    numberOfTestVersions == 8) {
                byReturnVal |= 0x04;
            }
            if (promptForTestVersion) {
                byReturnVal |= 0x02;
            }
            if (uploadAnswerFormatData) {
                byReturnVal |= 0x01;
            }
            return byReturnVal;
        }

        public void setClearAnswersOnPowerDown(boolean clearAnswersOnPowerDown) {
            this.clearAnswersOnPowerDown = clearAnswersOnPowerDown;
        }

        /**
         * Allows 0 to 8 versions, matching the three bits buildByte1 uses.
         */
        public void setNumberOfTestVersions(int numberOfTestVersions) {
            if ((numberOfTestVersions < 0) || (numberOfTestVersions > 8)) {
                throw new IllegalArgumentException("Illegal number of test versions: " + numberOfTestVersions +
                        ". Number of test versions must be between 0 and 8, inclusive.");
            }
            this.numberOfTestVersions = numberOfTestVersions;
        }

        public void setPromptForTestVersion(boolean promptForTestVersion) {
            this.promptForTestVersion = promptForTestVersion;
        }

        public void setUploadAnswerFormatData(boolean uploadAnswerFormatData) {
            this.uploadAnswerFormatData = uploadAnswerFormatData;
        }

        public void setNumberOfQuestionsPerTestVersion(int numberOfQuestionsPerTestVersion) {
            this.numberOfQuestionsPerTestVersion = numberOfQuestionsPerTestVersion;
        }
    }
}
