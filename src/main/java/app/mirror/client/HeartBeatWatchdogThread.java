package app.mirror.client;

/**
 * Each second, checks for a heartbeat within the last 8 s and then sends one.
 */
public class HeartBeatWatchdogThread extends Thread {
    public final HeartBeatAgent agent;

    /** @param outer the HeartBeatAgent holding all state */
    public HeartBeatWatchdogThread(HeartBeatAgent outer) {
        agent = outer;
    }

    @Override
    public void run() {
        super.run();

        // Seeded with the current time so the first check does not see a zero timestamp and time
        // out at once.
        HeartBeatAgent.setLastBeatTime(agent, System.currentTimeMillis());

        // Every second: checks for a heartbeat within the 8-second timeout, calls onTimeout() if none came, and sends a heartbeat.
        while (!agent.stopped) {
            try {
                Thread.sleep(1000);

                long interval = System.currentTimeMillis() - agent.lastBeatTime;
                // Fires on every tick while silent, not once. A last beat at t gives callbacks at
                // about t+9 s, t+10 s, and so on.
                if (interval > 8000) {
                    if (agent.timeoutListener != null)
                        agent.timeoutListener.onTimeout();
                }

                // A heartbeat is sent even after a timeout, so a recovered server refreshes
                // lastBeatTime.
                agent.sendHeartbeat();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
