/*
 * Parses one pipe-separated filter line into a type code and seven text fields, and builds a
 * readable price-range text from the low and high bounds, where "-" stands for an unset bound.
 */
package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

import javax.microedition.lcdui.Image;

public class PriceFilter {

	private short type;
	private String keyword;
	private String category;
	private String label;
	private String region;
	private String lowPrice;
	private String highPrice;
	private String text;
	private Image thumbnail = null;

    //splitter: type, keyword, category, label, region, low_price, high_price, text
	public PriceFilter(String line) {
		String[]splitter = HttpRequest.splitString(line,'|');
		parseFields(splitter);
	}
	
	/**
	 * Type 1 is kept and any other number becomes 2; a non-numeric first field throws before
	 * anything is assigned, leaving type 0 and every string null.
	 */
	private void parseFields(String[]splitter){
		try {
			switch (Integer.parseInt(splitter[0])) {
			case 1:
				type = 1;
				break;
			case 2:
				type = 2;
				break;

			default:
				type = 2;
				break;
			}
			keyword = splitter[1];
			category = splitter[2];
			label = splitter[3];
			region = splitter[4];
			lowPrice = splitter[5];
			highPrice = splitter[6];
			text = splitter[7];
		} catch (NumberFormatException e) {}
	}

	public String getKeyword() {
		return keyword;
	}

	public String getRegion() {
		return region;
	}

	public String getLabel() {
		return label;
	}
	
	public String getLowPrice() {
		return lowPrice;
	}

	public String getHighPrice() {
		return highPrice;
	}
	
	public String getText() {
		return text;
	}
	
	
	/**
	 * Examples: low "-" and high "-" give ""; low "10" and high "-" give "price upper to: 10"; low
	 * "-" and high "50" give "highest price: 50"; low "10" and high "50" give "price from: 10 to:
	 * 50".
	 */
	public String describePriceRange(){
		
		String desc = "";
		
		if (getLowPrice().equals("-") && getHighPrice().equals("-")) {
			desc = "";
		} else if (getHighPrice().equals("-")) {
			desc = "price upper to: " + getLowPrice(); 
		} else if(getLowPrice().equals("-")){
			desc = "highest price: " + getHighPrice(); 
		} else {
			desc = "price from: " + getLowPrice() + " to: " + getHighPrice();
		}
		
		return desc;
	}
	
	public short getType(){
		return type;
	}
	

}
