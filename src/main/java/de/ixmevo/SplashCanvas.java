/*
 * Shows a full-screen splash screen: a localized title line, the /splash.png image centred below
 * it, a progress bar as wide as the image, and a "Loading..." caption. The constructor picks the
 * title from the language code and AppConfig.carrierBranding, loads the image and sizes the bar.
 * run makes the canvas current through Form.display. setProgress stores a percentage and repaints,
 * so paint redraws the bar at that fraction. Key and pointer events are ignored while the splash
 * is shown.
 */
package de.ixmevo;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.dranorex.gui.Form;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppConfig;

public class SplashCanvas extends Canvas implements Runnable {

	private Image splashImage=null;
	private int progress=0;
	/**
	 * Scratch drawing position, recomputed on every paint.
	 */
	private int x,y;
	private TextLabel progressBar=null;
	private Font titleFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font loadingFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private String title="";
	/**
	 * Both maps are keyed by the language code passed to the constructor.
	 */
	private Hashtable titles=new Hashtable();
	private Hashtable subtitles=new Hashtable();

	public SplashCanvas(String lang) {

		this.setFullScreenMode(true);

		try {

			// Data specific to the Vodafone version
		    titles.put("it", "Vodafone in collaborazione con eBay");
	     	titles.put("uk", "Vodafone’s standard mobile browsing charges will apply by accessing this content.");
			titles.put("es", "Solo con Vodafone");
		    titles.put("de", "");
		    titles.put("fr", "");
		    titles.put("ie", "Brought to you by Vodafone");
		    titles.put("eu", "");

		    // Fallback titles
		    subtitles.put("it", "eBay Mobile");
		    subtitles.put("uk", "eBay Mobile");
		    subtitles.put("es", "eBay Mobile");
		    subtitles.put("de", "eBay Handysoftware");
		    subtitles.put("fr", "eBay Mobile");
		    subtitles.put("ie", "eBay Mobile");
		    subtitles.put("eu", "");

		    // Select suitable data depending on the locale
		    String t=(String)titles.get(lang);
		    String s=(String)subtitles.get(lang);
			// The carrier title is used only when the language has an entry and carrierBranding is "1";
			// otherwise the subtitle is used, and "eBay Mobile" when the language is unknown.
			if(t!=null && AppConfig.carrierBranding.equals("1"))
				title=t;
			else if(s!=null)
				title=s;
			else
				title="eBay Mobile";

			splashImage=Image.createImage(this.getClass().getResourceAsStream("/splash.png"));
			progressBar=new TextLabel("");
			progressBar.setWidth(0);
			// The bar height is 5% of the canvas height, e.g. 16 px on a 320 px screen. Its width
			// starts at 0 and paint sets it again each time.
			progressBar.setHeight(this.getHeight()*5/100);
			progressBar.setGradient(Theme.progressColor,0x99ccff,200);

		} catch(IOException ex) {

			ex.printStackTrace();
		}
	}

	public void run() {

		Form.display.setCurrent(this);
		this.repaint();
	}

	public void setProgress(int progress) {

		this.progress=progress;
		this.repaint();
	}

	public void paint(Graphics g) {

		g.setColor(0xffffff);
		g.fillRect(0,0,getWidth(),getHeight());

		TextLabel tl=new TextLabel(title,0,0xffffff,titleFont,this.getWidth());
		tl.setAlignment(2);

		x=0;
		// Centres the stack vertically by halving the height left after the title, image, bar and
		// caption. Example: canvas 320, title 20, image 150, bar 16 and font 14 give
		// (320-20-150-16-14)/2 = 60. The 5, 5 and 2 px gaps are not in the sum, so the stack sits
		// 6 px below exact centre.
		y=(getHeight()-splashImage.getHeight()-tl.getHeight()-progressBar.getHeight()-loadingFont.getHeight())/2;
		tl.paint(null,g,x,y,false);

		// The image, bar and frame share this x, so the bar lines up under the image.
		x=(getWidth()-splashImage.getWidth())/2;
		y+=tl.getHeight()+5;
		g.drawImage(splashImage,x,y,0);

		y+=splashImage.getHeight();
		y+=5;
		// Progress is a percentage of the image width: 40 on a 200 px image fills 80 px. The frame
		// drawn next always spans the full image width.
		progressBar.setWidth(splashImage.getWidth()*progress/100);
		progressBar.paint(null,g,x,y,false);
		g.setColor(0xa9a9a9);
		g.drawRect(x,y,splashImage.getWidth(),progressBar.getHeight());
		g.setColor(0xa9a9a9);

		// Font for the loading string

		g.setFont(loadingFont);
		g.drawString("Loading...",(getWidth()-loadingFont.stringWidth("Loading..."))/2,y+progressBar.getHeight()+2,0);
	}

	/**
	 * Empty handlers, so key and pointer presses do nothing while the splash is shown.
	 */
	protected void keyPressed(int keyCode) { ; }
	protected void keyReleased(int keyCode) { ; }
	protected void keyRepeated(int keyCode) { ;	}
	protected void pointerDragged(int x, int y) { ;	}
	protected void pointerPressed(int x, int y) { ;	}
	protected void pointerReleased(int x, int y) { ; }
}
