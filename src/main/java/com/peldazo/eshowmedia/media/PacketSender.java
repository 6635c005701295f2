package com.peldazo.eshowmedia.media;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class PacketSender
{
	/**
	 * Upper bound per datagram. A single-NAL packet has a 12-byte RTP header and a fragment has 14
	 * bytes, which leaves 1434 payload bytes per fragment.
	 */
	private static final int MTU_SIZE = 1448;
	private DatagramSocket socket;
	private InetAddress address;
	private int port;
	private byte[] packetBuffer;
	private boolean closed;
	private long frameTimeBudgetMillis = 10;

	private String logTag = "BjPacketSender";

	private int sequenceNumber = 0;

	/**
	 * Create a new UDP socket and resolve the address of the remote peer that packets are written to.
	 * 
	 * @param hostIp
	 *            - The IP address of the server that we're sending data to
	 * @param serverPort
	 *            - The port of the server that we're sending data to
	 * @return 0, or -1 when the socket or the address fails; sends are then skipped
	 */
	public int connect(String hostIp, int serverPort)
	{
		this.port = serverPort;
		closed = false;
		sequenceNumber = 0;
		// At 2048 bytes this exceeds MTU_SIZE, so every packet built by sendFrame fits.
		packetBuffer = new byte[2048];
		try
		{
			socket = new DatagramSocket();
			socket.setReuseAddress(true);
			socket.setSendBufferSize(1024 * 1024);

			Log.v(logTag, "current mHostIp ....." + hostIp);

			address = InetAddress.getByName(hostIp);

		}
		catch (SocketException e)
		{
			e.printStackTrace();
			closed = true;
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			closed = true;
		}
		return closed ? -1 : 0;
	}

	public void close()
	{
		closed = true;
		if (socket != null)
		{
			socket.close();
			socket = null;
		}
		packetBuffer = null;
	}

	public void sendFrame(byte[] data, int offset, int size)
	{
		if (socket == null || closed)
			return;
		byte b1 = data[4];
		byte headerSize = 1;
		// Frames must start with a start code, 00 00 00 01 or 00 00 01. headerSize is its length,
		// the start code is never sent, and any other frame is dropped.
		if (data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 0
				&& data[offset + 3] == 1)
		{
			headerSize = 4;
		}
		else if (data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 1)
		{
			headerSize = 3;
		}
		else
		{
			Log.v(logTag, "unkonw Frame, size=" + size);
			return;
		}

		byte b2 = data[offset + headerSize];
		// The test counts the start code, so a NAL goes in one packet only if it is at most
		// MTU_SIZE - 12 - headerSize bytes.
		if ((size + 12) <= MTU_SIZE)
		{
			// Single bit Frame : Set RTP header info
			packetBuffer[0] = (byte) 0x80; // Version, Padding, Extension, CC
			// 0x60 is payload type 96 with the marker bit clear.
			packetBuffer[1] = (byte) 0x60; // Marker, Payload Type

			// Set the sequence number of RTP Packet Header
			packetBuffer[2] = (byte) ((sequenceNumber & 0xFF00) >> 8);
			packetBuffer[3] = (byte) (sequenceNumber & 0xFF);

			// Set time stamp of RTP Packet Header ( 0x00000000 )
			packetBuffer[4] = (byte) 0x00;
			packetBuffer[5] = (byte) 0x00;
			packetBuffer[6] = (byte) 0x00;
			packetBuffer[7] = (byte) 0x00;

			// Set the SSRC field of RTP Packet Header ( 0x000000000 )
			packetBuffer[8] = (byte) 0x00;
			packetBuffer[9] = (byte) 0x00;
			packetBuffer[10] = (byte) 0x00;
			packetBuffer[11] = (byte) 0x00;
			sequenceNumber = sequenceNumber + 1;
			// Sequence numbers wrap to 0 after 65535.
			if (sequenceNumber > 65535)
			{
				sequenceNumber = 0;
			}

			// Set H.264 Bit Stream to RTP Payload, Send packet to RTP Client Module
			System.arraycopy(data, offset + headerSize, packetBuffer, 12, size - headerSize);
			try
			{
				DatagramPacket packet = new DatagramPacket(packetBuffer, size - headerSize + 12, address, port);
				socket.send(packet);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			byte nal_head = data[offset + headerSize];

			// RTP header for fragmented packet
			packetBuffer[0] = (byte) 0x80; // Version, Padding, Extension, CC
			packetBuffer[1] = (byte) 0x60; // Marker, Payload Type

			packetBuffer[2] = (byte) 0x00;
			packetBuffer[3] = (byte) 0x00;

			packetBuffer[4] = (byte) 0x00;
			packetBuffer[5] = (byte) 0x00;
			packetBuffer[6] = (byte) 0x00;
			packetBuffer[7] = (byte) 0x00;

			// Set the SSRC field of RTP Packet Header ( 0x000000000 )
			packetBuffer[8] = (byte) 0x00;
			packetBuffer[9] = (byte) 0x00;
			packetBuffer[10] = (byte) 0x00;
			packetBuffer[11] = (byte) 0x00;

			// The start bit 0x80 is set here for the first fragment and cleared after every send;
			// the end bit 0x40 is added on the last fragment.
			packetBuffer[13] = (byte) (nal_head & 0x1f); // start(0x00), end(0x00) and nal type
			packetBuffer[13] |= (byte) 0x80;

			// Keeps the F and NRI bits of the NAL header and uses type 28 (FU-A).
			packetBuffer[12] = (byte) (nal_head & 0xe0); // forbidden bit and NRI
			packetBuffer[12] |= (byte) 0x1c; // fragment nal type 28

			int pos = headerSize + 1; // skip start code and NAL header, which the FU indicator and header carry
			long lastTic = System.currentTimeMillis();
			int sendCount = 0;
			// Example: size 3000 with a 4-byte start code sends fragments of 1434, 1434 and 127
			// bytes.
			while (pos < size)
			{
				int dataSize;

				dataSize = size - pos;
				if (dataSize > MTU_SIZE - 14)
				{
					dataSize = MTU_SIZE - 14;
				}

				pos += dataSize;
				// Last Packet
				if (pos >= size)
				{
					packetBuffer[1] |= (byte) 0x80;
					packetBuffer[13] |= (byte) 0x40;
				}

				System.arraycopy(data, offset + pos - dataSize, packetBuffer, 14, dataSize);
				packetBuffer[2] = (byte) ((sequenceNumber & 0xFF00) >> 8);
				packetBuffer[3] = (byte) (sequenceNumber & 0xFF);
				sequenceNumber = sequenceNumber + 1;
				if (sequenceNumber > 65535)
				{
					sequenceNumber = 0;
				}

				try
				{
					DatagramPacket packet = new DatagramPacket(packetBuffer, dataSize + 14, address, port);
					socket.send(packet);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				packetBuffer[13] &= (byte) 0x7f;

				long now = System.currentTimeMillis();
				sendCount++;
				// Sleeps 1 ms after more than 20 packets or once frameTimeBudgetMillis has passed,
				// spreading large frames out.
				if ((now - lastTic > frameTimeBudgetMillis) || (sendCount > 20))
				{
					lastTic = now;
					sendCount = 0;
					try
					{
						Log.d(logTag, "star: bit frame size=" + size + ", force sleep");
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Sends the bytes as given, with no RTP header and no sequence number.
	 */
	public void sendPacket(byte[] data, int size)
	{
		if (socket == null || closed)
			return;

		try
		{
			DatagramPacket packet = new DatagramPacket(data, size, address, port);
			socket.send(packet);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	public void setFrameTimeBudgetMillis(int value)
	{
		this.frameTimeBudgetMillis = value;
	}
}
