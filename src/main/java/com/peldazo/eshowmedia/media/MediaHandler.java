/*
 * Turns message codes from the receiver link and from internal tasks into actions on the
 * RecordController and VideoEncoderProxy singletons, and into callbacks on the listener lists kept
 * in SenderConst. Session codes stop, restart or start recording, and connection codes tell
 * IConnection listeners about breaks, pauses and kick-offs. Tick codes keep a heartbeat loop alive
 * while CommandSender reports a connection. The pinRequested flag links two messages: after a PIN
 * request, the next player message is dropped instead of starting capture.
 */
package com.peldazo.eshowmedia.media;

import static com.peldazo.eshowmedia.config.SenderConst.*;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peldazo.eshowmedia.R;
import com.peldazo.eshowmedia.net.CommandSender;
import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.control.RecordController;
import com.peldazo.eshowmedia.listener.AudioListener;
import com.peldazo.eshowmedia.listener.IConnection;
import com.peldazo.eshowmedia.listener.IMirroring;
import com.peldazo.eshowmedia.service.MediaService;

public class MediaHandler extends Handler
{
    /**
     * Time of the last tick command sent, in milliseconds; 0 makes the first poll send at once.
     */
    public long lastTickMillis = 0L;
    
    /**
     * Set by a PIN request and cleared by the next MEDIA_TASK_PLAYER message, which it causes to
     * be dropped.
     */
    private boolean pinRequested = false;

    @Override
    public void handleMessage(Message message)
	{
        super.handleMessage(message);
        switch (message.what) {
            case MEDIA_CMD_BJ01_DISCONNECTION: {
                // Recording is stopped here only when no connection listener is registered;
                // otherwise the loop below notifies the listeners and recording is left running.
                if (SenderConst.getConnections().size() <= 0) {
                    RecordController.getInstance().stopRecord();
                }

                for (IConnection connection : SenderConst.getConnections()) {
                    connection.onDisconnection(MediaService.getAppContext().getResources().getString(R.string.connection_is_broken));
                }
                break;
            }

            case BJ_MSG_TICK: {
                // Once disconnected, the poll is not re-armed, so the loop ends until a new
                // BJ_MSG_TICK is posted.
                if (CommandSender.getInstance().isConnected()) {
                    // Polls run every 200 ms, but a tick is sent at most once per 1000 ms: polls
                    // at 0, 200, …, 1000 ms send at 0 and at 1000.
                    if (System.currentTimeMillis() - lastTickMillis >= 1000L) {
                        lastTickMillis = System.currentTimeMillis();
                        RecordController.getInstance().sendCommand(BJ_MSG_TICK);
                    }

                    // Re-arms the next poll 200 ms later through RecordController.
                    RecordController.getInstance().sendDelayedEmpty(BJ_MSG_TICK, 200L);
                }

                break;
            }

            case BJ_MSG_REQ_PIN_CODE: {
                Log.v(TAG, "0 receiver need input code ......");
                pinRequested = true;
                for (IMirroring mirroring : SenderConst.getMirrorings()) {
                    mirroring.onPinCodeRequest();
                }

                break;
            }

            case MEDIA_CMD_INNER_HOSTPORT: {

                // Expected layout: arg1 is the port, arg2 is 1 for FEC on, and obj is an Integer
                // server type. A null obj throws during unboxing, and any other type throws a
                // ClassCastException.
                Log.v(TAG, "get current port=" + message.arg1 + ", is_fec_on=" + message.arg2 + ", server type= " + ((Integer) message.obj).intValue());
                VideoEncoderProxy.getInstance().setPort(message.arg1);
                VideoEncoderProxy.getInstance().setFecEnabled(message.arg2 == 1);
                VideoEncoderProxy.getInstance().setServerType(((Integer) message.obj).intValue());
                break;
            }

            case BJ_MSG_ENCODER_RESET: {
                // Ignored when not recording; the return has the same effect as break.
                if (!RecordController.getInstance().isRecording()) {
                    return;
                }
                int dimensVideo;

                // TV_MIRROR maps to 1 and MIRRORINGING to 0. Any other arg1 takes the stored
                // value, so the check below fails and nothing restarts.
                switch (message.arg1) {
                    case TV_MIRROR: {
                        dimensVideo = 1;
                        break;
                    }

                    case MIRRORINGING: {
                        dimensVideo = 0;
                        break;
                    }

                    default: {
                        dimensVideo = MediaParameter.getInstance().getDimensVideo();
                    }
                }

                // Restarts only on a change: with 1 stored, a MIRRORINGING message stores 0 and
                // restarts recording, and a repeat of it finds 0 and does nothing.
                if (MediaParameter.getInstance().getDimensVideo() != dimensVideo) {
                    MediaParameter.getInstance().setDimensVideo(dimensVideo);
                    RecordController.getInstance().restartRecord();
                }

                break;
            }


            case BJ_MSG_ASTART_SHARE: {
                for (AudioListener audioListener : SenderConst.getAudios()) {
                    audioListener.onStartAudio();
                }

                // After the listeners are told, the same code is sent on through RecordController.
                RecordController.getInstance().sendCommand(BJ_MSG_ASTART_SHARE);
                break;
            }

            case MEDIA_TASK_PLAYER: {
                Log.v(TAG, "1 receiver media task player ....." + pinRequested);
                // Drops exactly one player message after a PIN request and clears the flag, so the
                // next one goes through.
                if (pinRequested) {
                    pinRequested = false;
                    return;
                }

                // A go-ahead that arrives after a stop starts nothing.
                if (!RecordController.getInstance().isRecording()) {
                    return;
                }
                Log.v(TAG, "3 receiver media task player .......");
                // Capture is started before the listeners hear about success.
                VideoEncoderProxy.getInstance().startCapture();
                for (IMirroring mirroring : SenderConst.getMirrorings()) {
                    mirroring.onMirroringSucess();
                }

                break;
            }

            case MEDIA_TASK_DISPLAY_TEARDOWN: {
                // Teardown stops recording and then tells the audio listeners the media stopped.
                RecordController.getInstance().stopRecord();
                for (AudioListener audioListener : SenderConst.getAudios()) {
                    audioListener.onMediaStop();
                }

                break;
            }

            case MEDIA_TASK_DISPLAY_PAUSED: {
                Log.v(TAG, "receiver media_task_display_paused .....");
                // A pause also stops recording, but it notifies the connection listeners through
                // onBoundary instead.
                RecordController.getInstance().stopRecord();

                for (IConnection connection : SenderConst.getConnections()) {
                    connection.onBoundary();

                }
                break;

            }
            case MEDIA_TASK_BJ01_STOPVIDEOED: {
                Log.v(TAG, "receiver media_task_bj01_stopvideo .....");
                // While recording, a stop-video message restarts recording; otherwise it is
                // ignored.
                if (RecordController.getInstance().isRecording()) {
                    RecordController.getInstance().restartRecord();
                    return;
                }
                break;

            }
            case BJ_MSG_CONNECTION_OVERFLOW:
                if (RecordController.getInstance().isRecording()) {
                    // An arg1 equal to the overflow code itself gives the listeners the localized
                    // conn_overflow text, and any other arg1 gives an empty reason. Both paths
                    // then stop recording, and the whole case is skipped when not recording.
                    if (message.arg1 == BJ_MSG_CONNECTION_OVERFLOW) {
                        Log.v(TAG, "receiver share cancel arg1 .....");
                        for (IConnection connection : SenderConst.getConnections()) {
                            connection.onKickOff(MediaService.getAppContext().getResources()
                                    .getString(R.string.conn_overflow));
                        }

                    } else {
                        for (IConnection connection : SenderConst.getConnections()) {
                            connection.onKickOff("");
                        }
                        Log.v(TAG, "receiver share cancel about ....." + message.arg1);
                    }
                    RecordController.getInstance().stopRecord();
                }
                break;


            case BJ_MSG_ASTOP_SHARE: {
                // Only notifies the listeners; unlike the start-audio case, no command is sent
                // back.
                for (AudioListener audioListener : SenderConst.getAudios()) {
                    audioListener.onStopAudio();
                }

                break;
            }

            case BJ_MSG_FULL_SCREEN: {
                Log.v(TAG, "receiver media_cmd_bj01_fullscreen ........");
                // While recording, a full-screen message restarts recording; otherwise it is
                // ignored.
                if (RecordController.getInstance().isRecording()) {
                    RecordController.getInstance().restartRecord();
                    return;
                }
                break;
            }
   
        }
    }
}
