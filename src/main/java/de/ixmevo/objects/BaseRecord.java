/*
 * Holds an item's id, three status flags, a minute limit and a bid marker, built from a
 * pipe-separated line, from explicit values, or from a serialized stream. Text lines go through
 * parseFields, explicit int flags become true only when equal to 1, and the int getters map the
 * booleans back to 1 or 0. serialize and deserialize share one fixed field order (itemId, three
 * flags, limit, hasBid), which both sides must keep. hasBid is never set from a text line.
 */
package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Pipe-separated fields: itemId|outbid|endOfAuction|beforeEnd|limit. A flag is true only when its field
 * is exactly 1.
 */
public class BaseRecord {

	public boolean outbid = false;
	public boolean endOfAuction = false;
	public boolean beforeEnd = false;
	public boolean hasBid = false;
	
	public String itemId = "";
	public int limit = 0;
	
	
	/**
	 * Leaves every field at its default so deserialize can fill it afterwards.
	 */
	public BaseRecord(){
		
	}
	
	public BaseRecord(String line) {
		super();
		String[]splitter = HttpRequest.splitString(line,'|');
		parseFields(splitter);
	}
	
	

	/**
	 * Fields are assigned in order, so a failed number keeps the ones already set and leaves the
	 * later ones at their old values; for "42|1|x|1|5" itemId becomes "42" and outbid true, while
	 * endOfAuction, beforeEnd and limit stay false, false and 0.
	 */
	private void parseFields(String[]splitter){
		try {
			itemId = splitter[0];
			outbid = (Integer.parseInt(splitter[1]) == 1);
			endOfAuction = (Integer.parseInt(splitter[2]) == 1);
			beforeEnd = (Integer.parseInt(splitter[3]) == 1);
			limit = Integer.parseInt(splitter[4]);
		} catch (NumberFormatException e) {}
	}
	
	public BaseRecord(String id, int outbidFlag, int endOfAuctionFlag, int beforeEndFlag, int minutes, boolean bidPlaced) {
		itemId = id;
		outbid = (outbidFlag == 1);
		endOfAuction = (endOfAuctionFlag == 1);
		beforeEnd = (beforeEndFlag == 1);
		limit = minutes;
		hasBid = bidPlaced;
	}
	
	
	/**
	 * Returns null only if a write throws, such as an itemId that encodes to more than 65535
	 * bytes.
	 */
	public byte[] serialize() {
		byte[]bytes = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			dos.writeUTF(itemId);
			dos.writeBoolean(outbid);
			dos.writeBoolean(endOfAuction);
			dos.writeBoolean(beforeEnd);
			dos.writeInt(limit);
			dos.writeBoolean(hasBid);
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
		itemId = dis.readUTF();
		outbid = dis.readBoolean();
		endOfAuction = dis.readBoolean();
		beforeEnd = dis.readBoolean();
		limit = dis.readInt();
		hasBid = dis.readBoolean();
	}
	

	public String getItemId(){
		return itemId;
	}
	
	public int getOutbid(){
		return outbid ? 1 : 0;
	}
	
	public int getEndOfAuction(){
		return endOfAuction ? 1 : 0;
	}
	
	public int getBeforeEnd(){
		return beforeEnd ? 1 : 0;
	}
	
	public int getLimit(){
		return limit;
	}
	
	/**
	 * Compares as numbers when both parse as long, so "007" matches "7"; if either parse fails,
	 * including for a null id, it falls back to exact string equality.
	 */
	public boolean matchesId(String id) {
		try {
			return Long.parseLong(id) == Long.parseLong(itemId); 
		} catch (Throwable t) {
			return itemId.equals(id); 
		}
	}
	
	
	public boolean isBidder(){
		return hasBid;
	}

}
