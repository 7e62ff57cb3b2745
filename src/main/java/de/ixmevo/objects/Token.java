/*
 * Holds a token string with a used flag that can only be switched on, and stores both as a UTF
 * string followed by a boolean.
 */
package de.ixmevo.objects;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Token {

	private boolean used = false;
	private short version = 1;
	private String value = "";
	
	public Token() {		
	}

	public Token(String token) {
			value = token;
	};

	/**
	 * deserialize reads the same two values in the same order; returns null if writeUTF throws, as
	 * for a value that encodes to more than 65535 bytes.
	 */
	public byte[] serialize() {
		byte[] bytes = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			dos.writeUTF(value);
			dos.writeBoolean(used);
			bytes = out.toByteArray(); 
		} catch (Throwable t) {
		} finally {
			try {
				dos.close();
			} catch (Throwable t1) {
			}
			dos = null; 
			out = null; 
		}
		return bytes;
	}

	public void deserialize(DataInputStream dis) throws IOException {
		value = dis.readUTF();
		used = dis.readBoolean();
	}

	public String getValue() {
		return value; 
	}
	
	public boolean isUsed() {
		return used; 
	}
	
	/**
	 * Nothing here clears the flag again except deserialize reading false.
	 */
	public void markUsed() {
		used = true; 
	}

}
