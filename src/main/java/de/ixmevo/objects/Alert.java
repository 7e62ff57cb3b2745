/*
 * Holds one alert built from a pipe-separated line, exposes its text fields through getters, and
 * converts to and from a DataOutputStream byte layout. The constructor fills the text fields from
 * the first seven pieces. serialize writes code, label, itemTitle, city, shipping, timeLeft,
 * marked and version, and deserialize reads that same sequence back, so the two must change
 * together. The int flag getters are driven by this class's own chosen, highlighted and closed
 * booleans.
 */
package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Subclass with its own chosen/highlighted/closed flags and its own serialize/deserialize; the
 * inherited itemId, limit and flag fields are not used by anything in this class.
 */
public class Alert extends BaseRecord{
	boolean chosen = false;
	boolean highlighted = false;
	boolean closed = false;
	
	private String code = "";
	private String label = "";
	private String itemTitle = "";
	private String city = "";
	private String zone = "";
	private String shipping = "";
	private String timeLeft = "";
	private int version = -1;
	private boolean marked = false;
	private int total = 0;
	
	/**
	 * Splits on '|' and assigns pieces 0 to 6 in order; zone is piece 4 and is read only by
	 * getPrice.
	 */
	public Alert(String line) {
		String[] pattern = HttpRequest.splitString(line, '|');
		try {
			code = pattern[0];
			label = pattern[1];
			itemTitle = pattern[2];
			city = pattern[3];
			zone = pattern[4];
			shipping = pattern[5];
			timeLeft = pattern[6];
			
		} catch (NumberFormatException e) {
			
		}
	}

	public boolean isMarked() {
		return marked;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getItemTitle() {
		return itemTitle;
	}
	
	/**
	 * Joins city and zone with one space, so city "a" and zone "b" give "a b".
	 */
	public String getPrice(){
		return city + " " + zone;
	}

	public String getShipping() {
		return shipping;
	}

	public String getItemId() {
		return code;
	}

	public String getTimeLeft() {
		return timeLeft;
	}

	public void mark() {
		this.marked = true;
	}
	
	

	public int getOutbid() {
		return chosen ? 1 : 0; 
	}
	
	
	public int getEndOfAuction() {
		return highlighted ? 1 : 0; 
	}
	
	

	/**
	 * Opposite sense to the other flag getters: returns 1 while closed is false and 0 once it is
	 * true.
	 */
	public int getBeforeEnd() {
		return closed ? 0 : 1; 
	}
	

	
	/**
	 * Returns null if a write throws, for example when a string encodes to more than 65535 bytes
	 * in writeUTF.
	 */
	public byte[] serialize(){
		byte[]bytes = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			dos.writeUTF(code);
			dos.writeUTF(label);
			dos.writeUTF(itemTitle);
			dos.writeUTF(city);
			dos.writeUTF(shipping);
			dos.writeUTF(timeLeft);
			dos.writeBoolean(marked);
			dos.writeInt(version);
			bytes = out.toByteArray();
			// toByteArray hands back a separate copy, so clearing the stream buffer here does not
			// touch the returned bytes.
			out.reset();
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
	
	/**
	 * zone is not in the stream, so it keeps whatever value it had before this call.
	 */
	public void deserialize(DataInputStream dis) throws IOException {
		code = dis.readUTF();
		label = dis.readUTF();
		itemTitle = dis.readUTF();
		city = dis.readUTF();
		shipping = dis.readUTF();
		timeLeft = dis.readUTF();
		marked = dis.readBoolean();
		version = dis.readInt();
	} 
}
