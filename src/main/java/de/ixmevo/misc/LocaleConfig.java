package de.ixmevo.misc;

import java.util.Random;

/**
 * Locale configuration.
 * One static class that handles all available localized strings and configurations,
 * such as what languages we support
 */
 

public class LocaleConfig {

	// Localized strings and configuration for supported/selected international sites/languages

	/**
	 * List of supported locales
	 */
	// JAVALOC		en-us		--> 		en_US
	public static final String locales[] = {"en-us", "en-gb", "de-de", "fr-fr", "es-es", "it-it", "en-ie"};
	/**
	 * locales, javaLocales, currencyCodes and homeSections share one index order; adding a locale
	 * needs an entry in each at the same position.
	 */
	public static final String javaLocales[] = {"en_US", "en_GB", "de_DE", "fr_FR", "es_ES", "it_IT", "en_IE"};

	/**
	 * Most pictures per request for each bandwidth choice
	 */
	public static final short maxPictures[] = {3, 5, 0};

	/**
	 * List of currency codes
	 * NOTE: If a new locale is to be added, a currecy mapping should be added accordingly,
	 * and be supported by the API of course
	 */
	public static final String currencyCodes[] = {"USD", "GBP", "EUR", "EUR", "EUR", "EUR", "EUR"};
	
	/**
	 * Homesections for different locales, in the order of the locales list
	 */
	public static final String homeSections[][][] = {
				//section en-us
				{
				 {"-1","Getting Started","00DBFDDC","002D672E","-1"},
				 {"-2","Top Mobile Searches","00E1152E","0065040F","-1"},
				 {"-3","Popular Keywords","004052A1","00071661","-1"}
				},
				//section index en-gb
				{
				 {"-1","Getting Started","00DBFDDC","002D672E","-1"},
				 {"-2","Top Mobile Searches","00E1152E","0065040F","-1"},
				 {"-3","Popular Keywords","004052A1","00071661","-1"}
				},
				//section index de-de
				{
				 {"-1","Erste Schritte","00DBFDDC","002D672E","-1"},
				 {"-2","Top Suchw\u00f6rter mobil","00E1152E","0065040F","-1"},
				 {"-3","Beliebte Suchbegriffe","004052A1","00071661","-1"}
				},	
				//section index fr-fr
				{
				 {"-1","Pr\u00e9sentation","00DBFDDC","002D672E","-1"},
				 {"-2","Recherches les plus fr\u00e9quentes sur ShopNow","00E1152E","0065040F","-1"},
				 {"-3","Mots-cl\u00e9s les plus fr\u00e9quents","004052A1","00071661","-1"}
				},
				//section index es-es
				{
				 {"-1","Primeros pasos","00DBFDDC","002D672E","-1"},
				 {"-2","Lo m\u00e1s buscado por m\u00f3vil","00E1152E","0065040F","-1"},
				 {"-3","Palabras clave populares","004052A1","00071661","-1"}
				},
				//section index it-it
				{
				 {"-1","Primi passi","00DBFDDC","002D672E","-1"},
				 {"-2","Ricerche pi\u00f9 frequenti","00E1152E","0065040F","-1"},
				 {"-3","Parole chiave pi\u00f9 cercate","004052A1","00071661","-1"}
				 },
				 //section index en-ie
				 {
					 {"-1","Getting Started","00DBFDDC","002D672E","-1"},
					 {"-2","Top Mobile Searches","00E1152E","0065040F","-1"},
					 {"-3","Popular Keywords","004052A1","00071661","-1"}
					}
	}; //array end
	
	/**
	 * This is shared across all calls, so the "not twice in a row" rule holds globally.
	 */
	private static int lastMessageIndex = 0;	
	private static String[][] waitMessages = {
		{"Thanks for using ShopNow, this will only take a few seconds."}, // english
		{"Danke, dass Sie ShopNow nutzen. Bitte gedulden Sie sich einen Moment, Ihre Anfrage wird bearbeitet."}, // german
		{""},
		{""},
		{""},
		{""},
		{""}
	};
	
	/**
	 * Returns "" when the language index falls outside the table. A language with one entry always
	 * returns that entry, even if it is empty.
	 */
	public static String nextWaitMessage() {
		if (waitMessages == null) return "";
		if (waitMessages.length == 0) return "";
		if (AppConfig.language < 0 || AppConfig.language >= waitMessages.length) return "";
		
		if (waitMessages[AppConfig.language].length == 1) {
			return waitMessages[AppConfig.language][0];
		}
		else {
			int messageIndex = 0;
			Random rand = new Random();
			
			// Math.abs of the remainder keeps the index in 0 to waitMessages.length-1, because the
			// remainder's magnitude is always below the divisor.
			messageIndex = Math.abs(rand.nextInt() % waitMessages.length);
			// ensure we don't select the same message twice
			while (messageIndex == lastMessageIndex) {
				messageIndex = Math.abs(rand.nextInt() % waitMessages.length);
			}
			lastMessageIndex = messageIndex;
			return waitMessages[AppConfig.language][messageIndex];
		}
	}
	
	public static final byte lookupTable[] = new byte[] {-2, 1, -3, 60, -4, 64, 91, 8, 92, 8, 93, 8, 94, 8, 95, 8, 96, 8, 97, 8, 98, 8};
	  
}
