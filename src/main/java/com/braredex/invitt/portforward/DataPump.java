/*
 * Static helpers that move bytes from an internal socket channel through a ByteBuffer owned by the
 * caller. pumpData forwards an exact byte count to an external channel, and readInto fills a byte
 * array from the buffer, topping it up through readMinimum when it holds too little. Each call
 * grabs the caller's Token objects, or fresh ones when null is passed, and releases them in a
 * finally block.
 */
package com.braredex.invitt.portforward;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class DataPump {

	/**
	 * Pumps data between two socket channels. Will pump only between 0 and
	 * bytesToForward bytes. Will return the number of bytes read from the
	 * internalChannel.
	 * 
	 * @throws IOException
	 */
	public static int pumpData(SocketChannel internalChannel,
			SocketChannel externalChannel, ByteBuffer readBuffer,
			int bytesToForward, Token sourceReadToken, Token externalWriteToken)
			throws IOException {
		boolean writeSucceded = true;

		int bytesWritten = 0;

		int bytesRead = 0;

		if (sourceReadToken == null) {
			sourceReadToken = new Token();
		}
		if (externalWriteToken == null) {
			externalWriteToken = new Token();
		}

		// With a null or closed external channel nothing is read or written, and the method
		// returns 0.
		if (null != externalChannel && externalChannel.isOpen()) {

			int readAmount = 0;
			sourceReadToken.grab();
			externalWriteToken.grab();
			try {
				// Loops until bytesToForward bytes are accounted for. The end of the internal stream
				// before that ends the pump with an EOFException.
				do {
					if (writeSucceded) {
						// The buffer arrives in fill mode with pending bytes before its position
						// and leaves the same way after compact, so bytes beyond the forwarded
						// count stay buffered for the next call.
						readBuffer.flip();
						if (readBuffer.remaining() > 0) {

							// Example: with 10 bytes to forward and 4 buffered, 4 are written, a
							// read adds 20, then 6 more are written and 14 remain; the call
							// returns 20.
							if (readBuffer.remaining() >= bytesToForward
									- bytesWritten) {
								readAmount = bytesToForward - bytesWritten;
							} else {
								readAmount = readBuffer.remaining();
							}

							ByteBuffer writeBuffer = readBuffer.slice();

							// The slice shares the buffer's bytes, so readBuffer's position is
							// advanced by the bytes actually written, and a partial write leaves
							// the rest for the next pass.
							writeBuffer.limit(readAmount);

							try {
								int written = externalChannel
										.write(writeBuffer);

								readBuffer.position(readBuffer.position()
										+ written);
								bytesWritten += written;

							} catch (IOException e) {
								writeSucceded = false;
							}

						}
					}
					readBuffer.compact();

					if (bytesWritten < bytesToForward) {
						int read = internalChannel.read(readBuffer);
						if (read == -1) {
							throw new EOFException("Connection was closed.");
						}
						bytesRead += read;
					}

					// After a failed write, the rest of this chunk is discarded.
					if (!writeSucceded) {
						readBuffer.flip();
						if (readBuffer.remaining() > 0) {
							if (readBuffer.remaining() > bytesToForward
									- bytesWritten) {
								readAmount = bytesToForward - bytesWritten;
							} else {
								readAmount = readBuffer.remaining();
							}
							readBuffer.position(readBuffer.position()
									+ readAmount);

							bytesWritten += readAmount;

							readBuffer.compact();
						}
					}
				} while (bytesWritten < bytesToForward);
			} finally {
				sourceReadToken.release();
				externalWriteToken.release();
			}
		}

		return bytesRead;
	}

	/**
	 * Reads until at least amount bytes have arrived in this call; a read of 0 stops the loop and
	 * makes the method return 0, and end of stream throws EOFException.
	 */
	public static int readMinimum(SocketChannel in, ByteBuffer buffer,
			int amount, Token sourceReadToken) throws IOException {
		if (sourceReadToken == null) {
			sourceReadToken = new Token();
		}
		sourceReadToken.grab();
		try {

			int i = in.read(buffer);
			while (i > 0 && i < amount) {
				int k = in.read(buffer);
				if (k > 0) {
					i += k;
				} else {
					i = k;
				}
			}
			if (i == -1) {
				throw new EOFException("Connection was closed.");
			}
			return i;
		} finally {
			sourceReadToken.release();
		}

	}

	/**
	 * The buffer must be in read mode. If it holds fewer than byteAmount bytes, it is compacted,
	 * refilled by at least the shortfall (for example 5 more when 3 of 8 are present) and flipped
	 * back. Returns only the bytes read from the channel, or 0 when none were needed.
	 */
	public static int readInto(byte[] buff, SocketChannel internalChannel,
			ByteBuffer internalReadBuffer, int byteAmount,
			Token sourceReadToken) throws IOException {

		int remaining = internalReadBuffer.remaining();
		int bytesRead = 0;
		if (remaining < byteAmount) {
			internalReadBuffer.compact();
			bytesRead = readMinimum(internalChannel, internalReadBuffer,
					byteAmount - remaining, sourceReadToken);
			internalReadBuffer.flip();
		}

		// Throws BufferUnderflowException if the buffer still holds fewer than byteAmount bytes
		// after the top-up.
		internalReadBuffer.get(buff, 0, byteAmount);
		return bytesRead;
	}
}
