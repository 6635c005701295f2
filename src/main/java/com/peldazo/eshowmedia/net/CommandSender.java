package com.peldazo.eshowmedia.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.control.RecordController;
import com.peldazo.eshowmedia.listener.IMirroring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The receiver's control channel: one TCP connection, one message a line, decimal fields split by
 * spaces, "what arg1 arg2 [extra]". After connecting the app greets with
 * "153 type 0 pin" (pin "-" when there is none); commands go as "cmd 0 0", the size as
 * "48 width height". Each line from the receiver is posted to RecordController's mediaHandler as
 * obtainMessage(what, arg1, arg2, extra as Integer or null). Lines are written in order on one
 * sender thread, so callers on the main thread never block.
 */
public class CommandSender
{
	private static final String TAG = "CommandSender";

	private static final int CONNECT_TIMEOUT_MS = 3000;

	private static CommandSender instance;

	/**
	 * One thread at most, ending when idle; the queue keeps the lines and the final close in order.
	 */
	private final ExecutorService sendExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * The live connection, null when there is none; guarded by this.
	 */
	private Socket socket;

	private volatile int mirroringType = SenderConst.MIRRORINGING;

	public static synchronized CommandSender getInstance()
	{
		if (instance == null)
		{
			instance = new CommandSender();
		}
		return instance;
	}

	private CommandSender()
	{
	}

	/**
	 * SenderConst.MIRRORINGING (6) greets without a PIN, SenderConst.MIRRORINGCODE (5) with
	 * SenderConst.VERIFICATIONCODE as read when connecting.
	 */
	public void setMirroringType(int type)
	{
		mirroringType = type;
	}

	/**
	 * Blocks for up to CONNECT_TIMEOUT_MS, so call it off the main thread. On success the greeting
	 * is queued, a reader thread starts and the BJ_MSG_TICK loop of MediaHandler is started; on
	 * failure every IMirroring hears onMirroringFail on the main thread.
	 */
	public void connect(String host, int port)
	{
		disconnect();
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			s.setTcpNoDelay(true);
		}
		catch (IOException e)
		{
			Log.e(TAG, "connect " + host + ":" + port + " failed: " + e);
			close(s);
			notifyMirroringFail(e.toString());
			return;
		}
		String pin = SenderConst.VERIFICATIONCODE;
		if (mirroringType != SenderConst.MIRRORINGCODE || pin == null || pin.isEmpty())
		{
			pin = "-";
		}
		synchronized (this)
		{
			socket = s;
			send(SenderConst.BJ_MSG_GREETING + " " + mirroringType + " 0 " + pin);
		}
		new Thread(new ReadTask(s), "CommandReader").start();
		RecordController.getInstance().sendDelayedEmpty(SenderConst.BJ_MSG_TICK, 0L);
	}

	public synchronized boolean isConnected()
	{
		return socket != null;
	}

	public void sendCommand(int cmd)
	{
		send(cmd + " 0 0");
	}

	public void sendSizeCommand(int what, int width, int height)
	{
		send(what + " " + width + " " + height);
	}

	/**
	 * Closes the connection after the lines already queued are written; no disconnection message
	 * is posted for it.
	 */
	public synchronized void disconnect()
	{
		final Socket s = socket;
		if (s == null)
		{
			return;
		}
		socket = null;
		sendExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				close(s);
			}
		});
	}

	/**
	 * Queues one line for the live connection; dropped when there is none.
	 */
	private synchronized void send(String line)
	{
		final Socket s = socket;
		if (s == null)
		{
			Log.v(TAG, "not connected, dropped: " + line);
			return;
		}
		final byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
		sendExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					s.getOutputStream().write(bytes);
				}
				catch (IOException e)
				{
					Log.e(TAG, "write failed: " + e);
				}
			}
		});
	}

	private static void close(Socket s)
	{
		try
		{
			s.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private static void notifyMirroringFail(final String reason)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (IMirroring mirroring : new ArrayList<IMirroring>(SenderConst.getMirrorings()))
				{
					mirroring.onMirroringFail(reason);
				}
			}
		});
	}

	/**
	 * Posts each line of one connection to the media handler. When the connection ends without
	 * disconnect(), MEDIA_CMD_BJ01_DISCONNECTION is posted.
	 */
	private class ReadTask implements Runnable
	{
		private final Socket s;

		ReadTask(Socket s)
		{
			this.s = s;
		}

		@Override
		public void run()
		{
			Handler handler = RecordController.getInstance().mediaHandler;
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null)
				{
					String[] fields = line.trim().split("\\s+");
					if (fields[0].isEmpty())
					{
						continue;
					}
					try
					{
						Integer extra = fields.length > 3 ? Integer.valueOf(fields[3]) : null;
						handler.obtainMessage(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
								Integer.parseInt(fields[2]), extra).sendToTarget();
					}
					catch (RuntimeException e)
					{
						Log.w(TAG, "bad line from receiver: " + line);
					}
				}
			}
			catch (IOException e)
			{
				Log.v(TAG, "read ended: " + e);
			}
			boolean lost;
			synchronized (CommandSender.this)
			{
				lost = socket == s;
				if (lost)
				{
					socket = null;
				}
			}
			if (lost)
			{
				close(s);
				handler.obtainMessage(SenderConst.MEDIA_CMD_BJ01_DISCONNECTION).sendToTarget();
			}
		}
	}
}
