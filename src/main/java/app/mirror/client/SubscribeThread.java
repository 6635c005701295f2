package app.mirror.client;

/**
 * Keeps the subscription alive by sending SUBSCRIBE every 2 seconds until the agent is stopped.
 */
public class SubscribeThread extends Thread {
    public final RecvAgent agent;

    /** @param outer the RecvAgent holding all state */
    public SubscribeThread(RecvAgent outer) {
        agent = outer;
    }

    @Override
    public void run() {
        super.run();

        // Sends SUBSCRIBE every 2 seconds until stopped.
        while (!RecvAgent.isStopped(agent)) {
            try {
                RecvAgent.triggerSubscribe(agent);
                // An interrupt only cuts one sleep short. The loop ends only when the stopped flag
                // is set.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
