/*
 * A callback that gets each join batch as it is sent, along with vectors of newly joined and still
 * unjoined entries.
 */
package com.zalritia.voting;

import java.util.Vector;

public interface IJoinDiagnosticObserver
{
	public void onBatchSending(Vector batch, Vector newJoins, Vector stillUnjoined);
}
