/*
 * Wraps a native H.264 encoder through JNI: callers push ARGB frames with writeFrame, and encoded
 * frames come back through FrameCallback. The constructor registers a direct output buffer with
 * the native side. start opens the encoder and launches two threads: one runs the native
 * EncodeLoop, and the other polls GetEncFrame and copies each ready frame out of the shared
 * buffer. stop clears the running flag, closes the encoder and joins both threads.
 */
package com.peldazo.eshowmedia.media;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class X264CodecHelper
{
	private int bitrate;

	private FrameCallback frameCallback;

	private int frameRate;

	private String logTag = "X264CodecHelper";

	private int outputSize = 0;

	private ByteBuffer outputBuffer;

	/**
	 * Volatile because the FrameReader loop and writeFrame read it from threads other than the one
	 * that calls start and stop.
	 */
	private volatile boolean running = false;

	private int width;

	private int height;

	private Thread encodeThread;

	private Thread frameReaderThread;

	private native int CloseH264Encoder();

	public native int EncodeLoop();

	private native int GetEncFrame();

	private native int OpenH264Encoder(int width, int height, int framerate, int bitrate);

	private native void SetOutputBuffer(Object buffer, int buf_size);

	private native int WriteArgbSimple(byte[] frame, int rowStride, int width, int height);

	public X264CodecHelper(int width, int height, int fps, int bitrate)
	{
		Log.d(this.logTag, "X264CodecHelper");
		// A zero width or height makes the product 0, and the encoder then falls back to 960x540.
		if (width * height == 0)
		{
			this.width = 960;
			this.height = 540;
		}
		else
		{
			this.width = width;
			this.height = height;
		}

		this.bitrate = bitrate;
		this.frameRate = fps;
		// Width times height times 3/2; for 960x540 this is 777600 bytes.
		this.outputSize = this.width * this.height * 3 / 2;
		this.outputBuffer = ByteBuffer.allocateDirect(this.outputSize);
		// The native side gets this direct buffer, and FrameReader copies encoded frames out of
		// it.
		this.SetOutputBuffer(this.outputBuffer, outputSize);
	}

	public void stop()
	{
		// Clears the flag before closing so that the reader loop and writeFrame stop. start must
		// have run first, because both threads are joined.
		this.running = false;
		this.CloseH264Encoder();

		try
		{
			this.encodeThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		try
		{
			this.frameReaderThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Always returns 0.
	 */
	public int start()
	{
		this.running = true;
		this.OpenH264Encoder(this.width, this.height, this.frameRate, this.bitrate);
		this.encodeThread = new EncodeThread();
		this.encodeThread.start();

		this.frameReaderThread = new FrameReader();
		this.frameReaderThread.start();
		return 0;
	}

	public void setFrameCallback(FrameCallback callback)
	{
		this.frameCallback = callback;
	}

	public int writeFrame(byte[] frame, int rowStride, int width, int height)
	{
		// Frames written while not running are dropped and 0 is returned.
		if (this.running)
		{
			return this.WriteArgbSimple(frame, rowStride, width, height);
		}
		else
		{
			return 0;
		}
	}

	/**
	 * The array passed in is the reader's single frameBuffer, which the next frame overwrites, so
	 * the callback must use or copy the data before it returns.
	 */
	public interface FrameCallback
	{
		public void onFrameEncoded(byte[] buffer, int size);
	}

	private class EncodeThread extends Thread
	{
		@Override
		public void run()
		{
			EncodeLoop();
		}
	}

	private class FrameReader extends Thread
	{
		private static final int MAX_FRAME_SIZE = 3133440;

		private byte[] frameBuffer;

		@Override
		public void run()
		{
			this.frameBuffer = new byte[MAX_FRAME_SIZE];

			while (running)
			{
				int size = GetEncFrame();
				// A size of zero or less, or above MAX_FRAME_SIZE, is treated as no frame: the
				// thread sleeps 10 ms and polls again, so an oversized frame is skipped.
				if (size > 0 && size <= MAX_FRAME_SIZE)
				{
					((Buffer) outputBuffer).rewind();
					outputBuffer.get(frameBuffer, 0, size);
					if (frameCallback != null)
					{
						frameCallback.onFrameEncoded(frameBuffer, size);
					}
				}
				else
				{
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						// Ignore
					}
				}
			}
			// Releases the shared buffer and the copy array once the loop ends.
			outputBuffer = null;
			frameBuffer = null;
		}
	}

	/**
	 * Loads the EwEncoder library when the class is initialized. A failure is only logged, so a
	 * missing library shows up later as an UnsatisfiedLinkError from the first native call, which
	 * is SetOutputBuffer in the constructor.
	 */
	static
	{
		try
		{
			System.loadLibrary("EwEncoder");
		}
		catch (Exception | UnsatisfiedLinkError ex)
		{
			Log.e("X264CodecHelper", "loadLibrary:: " + ex.toString());
		}
	}
}
