package com.braredex.invitt.portforward;

import java.nio.ByteBuffer;

/**
 * <p>This class is used to represent the information
 * at the beginning of each message between the client 
 * and the port forward proxy server.  It specifies the 
 * type of message that will be sent from the one side to the other,
 * along with the size of the payload.
 * 
 */
public abstract class PortForwardHeader {
	/** Buffer used to read and write the header fields */ 
	protected ByteBuffer buff;

	/** Raw bytes of the header */
	protected byte[] data;

	/**
	 * Sets the message ID of this header.
	 * @param messageID Message ID.
	 */
	public void setMessageID(short messageID) {
		// Header layout: bytes 0-1 message ID, bytes 2-3 payload size, bytes 4-7 additional data.
		buff.putShort(0, messageID);
	}
	
	/**
	 * Some messages may have information in an additional four bytes.  This method sets that data.
	 * @param additionalData The additional data for this part of the message.
	 */
	public void setAdditionalData(int additionalData) {
		// Absolute put, so the buffer position is unchanged.
		buff.putInt(4, additionalData);
	}

	/**
	 * Some messages may have information in an additional four bytes.  This method gets that data.
	 * @return The data for this part of the message.
	 */
	public int getAdditionalData() {
		return(buff.getInt(4));
	}

	/**
	 * Sets the payload size of this message.
	 * @param payloadSize Size of payload.
	 */
	public void setPayloadSize(short payloadSize) {
		// A short payload size limits it to 32767 as a signed value.
		buff.putShort(2, payloadSize);
	}
	
	/**
	 * Gets the message ID of this header.
	 * @return Message ID.
	 */
	public short getMessageID() {
		return(buff.getShort(0));
	}
	
	/**
	 * Gets the payload size of this header.
	 * @return Payload size.
	 */
	public short getPayloadSize() {
		return(buff.getShort(2));
	}
	
	/**
	 * A convenience method to return the underlying
	 * bytes contained in this class as a byte array.
	 * @return A byte array.
	 */
	public byte[] getInternalData() { 
		// Returns the backing array itself, not a copy, so changes show in the header.
		return(data);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Prints the raw bytes, then the decoded ID, payload size and additional data.
		final StringBuffer b = new StringBuffer("[");
		for(int i=0; i<data.length; i++) {
			b.append(data[i]);
			if(i<data.length-1) b.append(", ");
		}
		b.append("]");
		b.append(" (").append(buff.getShort(0));
		b.append(", ").append(buff.getShort(2));
		b.append(", ").append(buff.getInt(4)).append(")");
		return(b.toString());
	}
	
}
