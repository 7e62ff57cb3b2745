/*
 * Holds one product entry: text fields from a pipe-separated line or explicit arguments, an
 * optional image byte array, and derived flags for price presence and an undated date. cmd picks
 * one of two line layouts, and the constructor then checks the date for the undated marker.
 * serialize and deserialize share a fixed order (code, section, six strings, image length, image
 * bytes); region, viewed and undated are not part of it. A one-byte imageData acts as a marker,
 * not an image: getImage returns null for it, and isPlaceholderZero and isPlaceholderOne test its
 * value.
 */
package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Product {
	private String code = "";
	private String title = "";
	private String price = "";
	private String salePrice = "0";
	private String currency = "";
	private String date = "";
	private String region = "";
	private String category = "";
	private String tag = "";
	private short rating = 0;
	private short section = 1;
	private byte[] imageData = null;
	private int imageLength;
	private boolean viewed = false;
	private boolean undated = false;

	
	/**
	 * cmd 0 reads section at index 1 and has no region; cmd 1 has no section and reads region at index
	 * 6. Any other cmd leaves every field at its default. All exceptions are swallowed, so a short
	 * or bad line leaves the fields that come after the failure at their defaults.
	 */
	public Product(String line, short cmd){
		
		try {
			String[] pattern = HttpRequest.splitString(line, '|');
			
			switch (cmd) {
			case 0:
				code = pattern[0];
				// A non-numeric section throws here, so title through category and the undated
				// check are all skipped.
				setSection(Short.parseShort(pattern[1]));
			
				title = pattern[2];
				price = pattern[3];
				salePrice = pattern[4];
				currency = pattern[5];
				date = pattern[6];
				category = pattern[7];
				break;

			case 1:
				code = pattern[0];
				title = pattern[1];
				price = pattern[2];
				salePrice = pattern[3];
				currency = pattern[4];
				date = pattern[5];
				region = pattern[6];
				category = pattern[7];
				
				break;

			default:
				break;
			}
			
			
			// Reached only when every field above parsed without an exception.
			checkUndated();
			
		} catch (NumberFormatException e) {
		}catch (Exception e) {
		}
		
		
	}
	
	
	
	/**
	 * The shipping argument is stored into category, and the section is kept without the setSection
	 * range check.
	 */
	public Product(String code, String title, String price, String salePrice, String currency, String date, String shipping, short section){
		this.code = code;
		this.title = title;
		this.price = price;
		this.salePrice = salePrice;
		this.currency = currency;
		this.date = date;
		this.category = shipping;
		this.section = section;
	}
	
	public Product(){
		
	}

	/**
	 * imageData must be set first; with it null the write throws, the exception is swallowed and
	 * null is returned.
	 */
	public byte[] serialize() {
		byte[]bytes = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		try {
			dos.writeUTF(code);
			dos.writeShort(section);
			dos.writeUTF(title);
			dos.writeUTF(price);
			dos.writeUTF(salePrice);
			dos.writeUTF(currency);
			dos.writeUTF(date);
			dos.writeUTF(category);
			// writeShort keeps only the low 16 bits and deserialize reads them back unsigned, so
			// the length survives a round trip only up to 65535.
			dos.writeShort(imageLength);
			dos.write(imageData, 0, imageData.length);
			bytes = out.toByteArray();
			out.flush();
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
	 * Reads the image length as an unsigned short. A single read call may return fewer bytes than
	 * asked for.
	 */
	public void deserialize(DataInputStream dis) throws IOException {
		code = dis.readUTF();
		setSection(dis.readShort());
		title = dis.readUTF();
		price = dis.readUTF();
		salePrice = dis.readUTF();
		currency = dis.readUTF();
		date = dis.readUTF();
		category = dis.readUTF();
		imageLength = dis.readUnsignedShort();
		// The array is sized from the stored length before reading, so a length of 0 gives an
		// empty array.
		imageData = new byte[imageLength];
		dis.read(imageData, 0, imageLength);
		
	}
	
	
	/**
	 * imageLength always follows the array passed in; a null array throws NullPointerException
	 * here.
	 */
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
		this.imageLength = imageData.length; 
	}
	
	
	/**
	 * True only for a single byte equal to 0; any other length, including real image data, gives
	 * false.
	 */
	public boolean isPlaceholderZero(){
		boolean enable = false;
		if(imageData.length == 1){
			if(imageData[0] == 0){
				enable = true;
			}else {
				enable = false;
			}
		}else {
			enable = false;
		}
		
		return enable;
	}
	
	
	/**
	 * True only for a single byte equal to 1, mirroring isPlaceholderZero.
	 */
	public boolean isPlaceholderOne(){
		boolean enable = false;
		if(imageData.length == 1){
			if(imageData[0] == 1){
				enable = true;
			}else {
				enable = false;
			}
		}else {
			enable = false;
		}
		
		return enable;
	}
	
	/**
	 * A null array or a one-byte marker gives null, and bytes that Image.createImage cannot decode
	 * also give null instead of an exception.
	 */
	public Image getImage() {		
		if (null == imageData || imageData.length == 1) {
			return null; 
		}
		
		Image returnImage = null; 
		try {
			returnImage = Image.createImage(imageData, 0, imageData.length); 
		} catch (Throwable e) {
			returnImage = null; 
		}
		return returnImage; 			
	}

	/**
	 * Only sections 0 to 3 are kept; anything else becomes 1, for example 7 becomes 1.
	 */
	public void setSection(short section) {
		switch (section) {
		case 0:
			this.section = 0;
			break;
		case 1:
			this.section = 1;
			break;
		case 2:
			this.section = 2;
			break;
		case 3:
			this.section = 3;
			break;

		default:
			this.section = 1;
			break;
		}
	}
	
	public short getSection(){
		return section;
	}
	

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}
	
	
	public boolean isViewed(){
		return viewed;
	}
	
	
	public void markViewed(){
		viewed = true;
	}
	
	public String getDate(){
		return date;
	}

	public String getPriceWithCurrency() {
		return price + " " + currency;
	}
	
	/**
	 * Only "0", "0.00", "" and "-" count as no price; "0.0" or "0,00" count as present.
	 */
	public boolean hasPrice(){
		boolean present = true;
		if (price.equals("0") || price.equals("0.00") || price.equals("") || price.equals("-")) {
			present = false;
		}else {
			present = true;
		}
		
		return present;
	}
	

	/**
	 * Same test as hasPrice; since salePrice starts as "0", a product whose sale price was never
	 * filled reports none.
	 */
	public boolean hasSalePrice(){
		boolean present = true;
		if (salePrice.equals("0") || salePrice.equals("0.00")|| salePrice.equals("") || salePrice.equals("-")) {
			present = false;
		}else {
			present = true;
		}
		
		return present;
	}
	
	public String getSalePriceWithCurrency(){
		return salePrice + " " + currency;
	}
	
	public boolean isUndated() {
		return undated;
	}
	
	
	public void setCode(String code){
		this.code = code;
	}
	
	// a date whose first three parts are "00" marks an undated entry
	private void checkUndated() {
		String[] dateParts = HttpRequest.splitString(getDate(),'-');
		// Needs more than three parts, so "00-00-00-1" is undated but "00-00-00" with only three
		// parts is not.
		if (dateParts != null && dateParts.length > 3 && dateParts[0].equals("00") && dateParts[1].equals("00") && dateParts[2].equals("00")) {
			undated = true;
		}
	}

}
