/*
 * Holds an image entry's title, note, subtitle, dimensions and raw image bytes, built from a
 * pipe-separated line or an already split array. serialize and deserialize share the order title,
 * note, width, height, subtitle, image length, image bytes. getImage prefers an Image given
 * through setImage and otherwise decodes the stored bytes on each call without keeping the result.
 */
package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Image entry with title, note and dimensions.
 */
public class Thumbnail {

	private String title = " ";
	private String subtitle = " ";
	private String note = " ";
	private int width = -1;
	private int height =  -1;
	private Image cachedImage = null;
	private byte[] imageData;
	private int imageLength;

	public Thumbnail(String link) {
		parseFields(HttpRequest.splitString(link, '|'));
	}

	public Thumbnail(String[]splitter){
		parseFields(splitter);
	}
	
	/**
	 * Width and height are hexadecimal, so "1E" and "a0" give 30 and 160; if one fails to parse,
	 * the fields after it keep their defaults of -1 or " ".
	 */
	private void parseFields(String[]splitter){
		try {	
			title = splitter[0];
			note = splitter[1];
			width = Integer.parseInt(splitter[2], 16);
			height = Integer.parseInt(splitter[3], 16);
			subtitle = splitter[4];		
		} catch (NumberFormatException e) {}
	}
	
	public Thumbnail(){
		
	}
	
	public byte[] serialize(){
		byte[]bytes = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			dos.writeUTF(title);
			dos.writeUTF(note);
			dos.writeInt(width);
			dos.writeInt(height);
			dos.writeUTF(subtitle);
			// The length is a full int here, so no 16-bit limit applies to the image size.
			dos.writeInt(imageLength);
			// imageData must be set first; with it null the write throws, the exception is
			// swallowed and null is returned.
			dos.write(imageData, 0, imageData.length);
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
		note = dis.readUTF();
		width = dis.readInt();
		height = dis.readInt();
		subtitle = dis.readUTF();
		imageLength = dis.readInt();
		imageData = new byte[imageLength];
		// readFully waits for all imageLength bytes and throws EOFException if the stream ends
		// before that.
		dis.readFully(imageData);  
	}
	
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public String getNote(){
		return note;
	}

	public String getTitle() {
		return title; 
	}

	/**
	 * A cached Image always wins over imageData; a null or one-byte array gives null, as does data
	 * that cannot be decoded.
	 */
	public Image getImage() {
		if (cachedImage != null) {
			return cachedImage;
		} 
		if (imageData != null && imageData.length != 1) {
			Image img = null;
			try {
				img = Image.createImage(imageData, 0, imageData.length); 
			} catch (Throwable t) {
				img = null; 
			}
			return img; 
		}					
		return null; 
	}
		
	
		
	/**
	 * Passing null makes getImage decode imageData again.
	 */
	public void setImage(Image image){
			cachedImage = image; 		
	}
	
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
		this.imageLength = imageData.length; 
	}

}
