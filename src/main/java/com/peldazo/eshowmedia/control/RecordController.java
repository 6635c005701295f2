/*
 * Coordinates screen recording: three Runnable tasks read and update the shared fields here.
 * RecordStartTask stores the capture Intent and Context that RecordRestartTask later reuses. Start
 * and restart create the wake lock that RecordStopTask releases. The send methods post messages to
 * a MediaHandler, each replacing any pending message with the same id.
 */
package com.peldazo.eshowmedia.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.PowerManager;

import com.peldazo.eshowmedia.media.MediaHandler;
import com.peldazo.eshowmedia.net.CommandSender;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton holding shared recording state. Start, restart and stop each run as a task on one
 * background thread, so the calls return at once and the tasks run one at a time, in call order.
 */
public class RecordController {
    private static RecordController instance;
    /**
     * Set by RecordStartTask, together with lastIntent, and reused by RecordRestartTask; both stay
     * null until a start task gets past its recording check.
     */
    Context context;
    Intent lastIntent;
    private Bitmap previewBitmap;
    private int previewResId;
    /**
     * Written by the tasks on the executor thread and read through isRecording from other threads.
     */
    boolean recording;
    public MediaHandler mediaHandler = new MediaHandler();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created by whichever of start or restart runs while it is null; stop releases it and sets it
     * back to null.
     */
    PowerManager.WakeLock wakeLock = null;

    private RecordController() {
    }

    public static RecordController getInstance() {
        if (instance == null) {
            instance = new RecordController();
        }
        return instance;
    }

    public boolean isRecording() {
        return this.recording;
    }

    public Bitmap getPreviewBitmap() {
        return this.previewBitmap;
    }

    public int getPreviewResId() {
        return this.previewResId;
    }

    public void restartRecord() {
        this.executor.execute(new RecordRestartTask(this));
    }

    public void stopRecord() {
        this.executor.execute(new RecordStopTask(this));
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * The argument order differs from RecordStartTask's constructor; hostIp ends up as the encoder
     * host IP.
     */
    public void startRecord(Context context, String hostIp, Intent intent) {
        this.executor.execute(new RecordStartTask(this, intent, context, hostIp));
    }

    public void sendCommand(int cmd) {
        CommandSender.getInstance().sendCommand(cmd);
    }

    public void loadPreviewBitmap(Context context, int resId) {
        // Stores the id before decoding; decodeResource returns null when the resource cannot be
        // decoded as an image.
        this.previewResId = resId;
        this.previewBitmap = BitmapFactory.decodeResource(context.getResources(), this.previewResId);
    }

    /**
     * Removing pending messages with the same id first means only the newest survives: two quick
     * calls with id 5 leave one message queued. The new message is not queued yet when
     * removeMessages runs, so it is not removed.
     */
    public void sendMessageWithText(int msgId, String obj) {
        if (this.mediaHandler != null) {
            // Locking the handler makes remove-then-send one step for threads that use these
            // methods, so two callers cannot each leave a message behind.
            synchronized (this.mediaHandler) {
                Message message = this.mediaHandler.obtainMessage(msgId, 0, 0, obj);
                this.mediaHandler.removeMessages(msgId);
                this.mediaHandler.sendMessage(message);
            }
        }
    }

    public void sendMessageWithTextAndArg(int msgId, int arg, String obj) {
        if (this.mediaHandler != null) {
            synchronized (this.mediaHandler) {
                Message message = this.mediaHandler.obtainMessage(msgId, arg, 0, obj);
                this.mediaHandler.removeMessages(msgId);
                this.mediaHandler.sendMessage(message);
            }
        }
    }

    /**
     * A later call with the same id cancels the pending one and restarts the delay: calls at 0 ms
     * and 300 ms with a 1000 ms delay deliver once, at 1300 ms.
     */
    public void sendDelayedMessage(int msgId, int arg, long delayMillis) {
        if (this.mediaHandler != null) {
            synchronized (this.mediaHandler) {
                Message message = this.mediaHandler.obtainMessage(msgId, arg, 0, null);
                this.mediaHandler.removeMessages(msgId);
                this.mediaHandler.sendMessageDelayed(message, delayMillis);
            }
        }
    }

    public void sendDelayedEmpty(int msgId, long delayMillis) {
        if (this.mediaHandler != null) {
            synchronized (this.mediaHandler) {
                Message message = this.mediaHandler.obtainMessage(msgId, 0, 0, null);
                this.mediaHandler.removeMessages(msgId);
                this.mediaHandler.sendMessageDelayed(message, delayMillis);
            }
        }
    }

    /**
     * obj is boxed to an Integer and carried in Message.obj, alongside arg1 and arg2.
     */
    public void sendDelayedMessageWithExtras(int msgId, int arg1, int arg2, int obj, long delayMillis) {
        if (this.mediaHandler != null) {
            synchronized (this.mediaHandler) {
                Message message = this.mediaHandler.obtainMessage(msgId, arg1, arg2, Integer.valueOf(obj));
                this.mediaHandler.removeMessages(msgId);
                this.mediaHandler.sendMessageDelayed(message, delayMillis);
            }
        }
    }
}
