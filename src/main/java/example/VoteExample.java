/*
 * Runs voting from the command line. The first argument picks a receiver type by constant name and
 * the second names the serial port; both go into a ReceiverSettings that is installed before
 * voting starts. An anonymous IVoteListener prints each vote and each error. Votes flow until a
 * byte arrives on standard input, then voting is disabled and the program waits for it to stop
 * before exiting.
 */
package example;

import com.zalritia.voting.EIResponseNew;
import com.zalritia.voting.IVoteListener;
import com.zalritia.voting.ReceiverServices;
import com.zalritia.voting.ReceiverSettings;
import com.zalritia.voting.ReceiverTypes;
import com.zalritia.voting.VoteClient;

/**
 * Example application: votes from a receiver, printed until Enter is pressed.
 * Usage: VoteExample INFRARED|K12RF|HERF|GEN2RF portName
 */
public class VoteExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: VoteExample INFRARED|K12RF|HERF|GEN2RF portName");
            System.exit(2);
        }
        ReceiverSettings settings = new ReceiverSettings();
        // The type is read by reflection from the public static field named by args[0], so the
        // name must match a constant exactly; an unknown name throws NoSuchFieldException out of
        // main.
        settings.setReceiverType((ReceiverTypes) ReceiverTypes.class.getField(args[0]).get(null), false);
        settings.setCommPort(args[1], false);
        ReceiverServices.setReceiverSettings(settings);

        VoteClient client = new VoteClient(new IVoteListener() {
            public void onVote(EIResponseNew[] responses) {
                for (EIResponseNew r : responses) {
                    System.out.println("vote: pad " + r.getGenericPadIdentifier() + " question " + r.getQuestionNumber()
                            + " vote " + r.getVote() + " vote code " + r.getVoteCode());
                }
            }

            public void onResponseError(Exception e) {
                System.out.println("error: " + e);
            }
        });
        ReceiverServices.enableVoting(client);
        System.out.println("Voting on " + args[1] + " (" + settings.getReceiverType() + "); press Enter to stop.");
        // Blocks until a byte is read, which in a console normally happens when Enter is pressed.
        System.in.read();
        ReceiverServices.disableVoting(client);
        // Disabling only asks voting to end, so this waits for it to stop, with 10 as the limit,
        // before System.exit ends the process even if other threads are still running.
        ReceiverServices.getInstance().waitForVotingToStop(10);
        System.exit(0);
    }
}
