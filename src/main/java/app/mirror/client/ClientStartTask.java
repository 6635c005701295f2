package app.mirror.client;

import com.brinetix.tvmirrorclient.TvMirrorClientManager;

/**
 * Runnable that shows the PIN code dialog using the manager and server IP held by the given
 * StartMirrorThread.
 */
public class ClientStartTask implements Runnable {
     public final TvMirrorClientManager.StartMirrorThread source;

     public ClientStartTask(TvMirrorClientManager.StartMirrorThread thread) {
         this.source = thread;
     }

     @Override
     public void run() {
         // targetIp is read when run executes, not when the task is created.
         TvMirrorClientManager.showPinCodeDialogFor(source.manager, source.targetIp);
     }
 }
