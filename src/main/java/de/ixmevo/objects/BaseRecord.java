package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Pipe-separated fields: title|selected|starred|enabled|count. A flag is true only when its field
 * is exactly 1.
 */
public class BaseRecord {

	public boolean selected = false;
	public boolean starred = false;
	public boolean enabled = false;
	public boolean archived = false;
	
	public String title = "";
	public int count = 0;
	
	
	public BaseRecord(){
		
	}
	
	public BaseRecord(String line) {
		super();
		String[]splitter = HttpRequest.splitString(line,'|');
		parseFields(splitter);
	}
	
	

	/**
	 * On a non-numeric field, parsing stops there and the remaining fields keep their defaults. A
	 * line with too few fields throws out of the constructor.
	 */
	private void parseFields(String[]splitter){
		try {
			title = splitter[0];
			selected = (Integer.parseInt(splitter[1]) == 1);
			starred = (Integer.parseInt(splitter[2]) == 1);
			enabled = (Integer.parseInt(splitter[3]) == 1);
			count = Integer.parseInt(splitter[4]);
		} catch (NumberFormatException e) {}
	}
	
	public BaseRecord(String titleString, int select, int favorite, int enable, int counter, boolean archive) {
		title = titleString;
		selected = (select == 1);
		starred = (favorite == 1);
		enabled = (enable == 1);
		count = counter;
		archived = archive;
	}
	
	
	/**
	 * Archived is written last, and deserialize must keep this same order. Returns null if writing
	 * fails.
	 */
	public byte[] serialize() {
		byte[]bytes = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			dos.writeUTF(title);
			dos.writeBoolean(selected);
			dos.writeBoolean(starred);
			dos.writeBoolean(enabled);
			dos.writeInt(count);
			dos.writeBoolean(archived);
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
		title = dis.readUTF();
		selected = dis.readBoolean();
		starred = dis.readBoolean();
		enabled = dis.readBoolean();
		count = dis.readInt();
		archived = dis.readBoolean();
	}
	

	public String getTitle(){
		return title;
	}
	
	public int getOutbid(){
		return selected ? 1 : 0;
	}
	
	public int getEndOfAuction(){
		return starred ? 1 : 0;
	}
	
	public int getBeforeEnd(){
		return enabled ? 1 : 0;
	}
	
	public int getLimit(){
		return count;
	}
	
	/**
	 * Compares ids as numbers when both parse, so "007" matches "7". Otherwise it falls back to
	 * exact string equality.
	 */
	public boolean matchesId(String id) {
		try {
			return Long.parseLong(id) == Long.parseLong(title); 
		} catch (Throwable t) {
			return title.equals(id); 
		}
	}
	
	
	public boolean isBidder(){
		return archived;
	}

}
