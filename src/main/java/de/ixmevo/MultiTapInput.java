/*
 * Turns repeated presses of twelve keypad keys into characters by multi-tap. The caller maps a key
 * to a row index 0 to 11, calls nextChar, then scheduleReset. A different key, or the same key
 * once newKeyPending is true again, starts at the row's first entry. A repeat press inside the
 * window steps to the next entry. newKeyPending tells the caller whether to append the character
 * or replace the last one. The static row table is picked in the constructor from the configured
 * handset model.
 */
package de.ixmevo;

import java.util.Timer;

import de.dranorex.gui.Form;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppConfig;

public class MultiTapInput
{
	private Timer timer = null;
	
	private RefreshTask resetTask = null;
	
	public boolean newKeyPending = false;
	
	public boolean uppercase = false;
	
	/**
	 * Sentinel that no key index can match, so the very first press always counts as a new key.
	 */
	private int lastKey = -1000;
	
	public TextLabel target = null;
	
	private int cycleIndex = 0;
	
	private static final char[] punctuationChars = { '.', ',', '?', '!', '1', '@', '`', '-', '_', '(', ')', ':', ';', '&', '/', '%', '*', '#', '+', '<', '=', '>', '"', '$', '€', '£', '¥', '§', '¢', '~', 'ø' };
	private static final char[] abcChars = {'a','b','c', '2', 'ä', 'á', 'à', 'â', 'ã', 'å', 'ç', 'æ' };
	private static final char[] defChars = {'d','e','f', '3', 'é', 'è', 'ê', 'ë', 'Ð' };
	private static final char[] ghiChars = {'g','h','i', '4', 'í', 'ì', 'î', 'ï' };
	private static final char[] jklChars = {'j','k','l', '5' };
	private static final char[] mnoChars = {'m','n','o', '6', 'ñ', 'ö', 'ó', 'ò', 'ô', 'õ', 'ð' };
	private static final char[] pqrsChars = {'p','q','r','s', '7', 'ß' };
	private static final char[] tuvChars = {'t','u','v', '8', 'ü', 'ú', 'ù', 'û', 'þ' };
	private static final char[] wxyzChars = {'w','x','y','z', '9', 'ý', 'ÿ' };
	private static final char[] caretChars = { '^' };
	private static final char[] spaceZeroChars = { ' ', '0' };
	private static final char[] zeroSymbolChars = { '0', '-', '[', ']', '{', '}', '|', '«', '»', '¿', '¡' };
	private static final char[] extraSymbolChars = { '÷', '×', '±', '¤', '¦', '¨', '©', 'ª', '¬', ' ', '®', '¯', '°', '²', '³', '´', 'µ', '¶', '•', '¸', '¹', 'º', '¼', '½', '¾', '^' };
	
	/**
	 * Rows are indexed by key: 0 to 9 for the digits, 10 for star, 11 for pound. The three maps
	 * differ only in where space, zero, the symbol row and '^' sit, and the caller treats '^' as a
	 * case toggle.
	 */
	private static char[][] nokiaKeymap =
	{
		spaceZeroChars,
		punctuationChars,
		abcChars,
		defChars,
		ghiChars,
		jklChars,
		mnoChars,
		pqrsChars,
		tuvChars,
		wxyzChars,
		zeroSymbolChars,
		caretChars
	};
	
	private static char[][] motorolaKeymap =
	{
		{ '0', '^' },
		punctuationChars,
		abcChars,
		defChars,
		ghiChars,
		jklChars,
		mnoChars,
		pqrsChars,
		tuvChars,
		wxyzChars,
		{ ' ' },
		zeroSymbolChars
	};
	
	private static char[][] sonyKeymap =
	{
		zeroSymbolChars,
		punctuationChars,
		abcChars,
		defChars,
		ghiChars,
		jklChars,
		mnoChars,
		pqrsChars,
		tuvChars,
		wxyzChars,
		caretChars,
		spaceZeroChars
	};
	
	/**
	 * Static, so all instances use the map the latest constructor picked; a model that matches no
	 * branch keeps the previous value.
	 */
	private static char[][] activeKeymap = nokiaKeymap;
	
	public Form owner = null;
	
	public MultiTapInput( Form owner )
	{
		this.owner = owner;
		
		if( AppConfig.handsetModel.equals("nokia") )
		{
			activeKeymap = nokiaKeymap;
			motorolaKeymap = null;
			sonyKeymap = null;
		}
		else if( AppConfig.handsetModel.equals("motorola") )
		{
			activeKeymap = motorolaKeymap;
			nokiaKeymap = null;
			sonyKeymap = null;
		}
		else if( AppConfig.handsetModel.equals("sonyericsson") || AppConfig.handsetModel.equals("samsung") )
		{
			activeKeymap = sonyKeymap;
			nokiaKeymap = null;
			motorolaKeymap = null;
		}
	}
	
	public char nextChar( int key )
	{
		// -1 yields '?' without touching any state.
		if( key == -1 )
		{
			return '?';
		}
		
		if( key != lastKey )
		{
			newKeyPending = true;
			lastKey = key;
			cycleIndex = 0;
		}
		else if( newKeyPending )
		{
			cycleIndex = 0;
		}
		else
		{
			char[] keyBoard = activeKeymap[ key ];
			
			// Wraps at the row's end: key 7's row has six entries, so presses go p, q, r, s, 7, ß
			// and then back to p.
			if( cycleIndex < keyBoard.length - 1 )
				cycleIndex++;
			else
				cycleIndex = 0;
		}
		
		
		if( !uppercase )
		{
			return Character.toLowerCase( activeKeymap[ lastKey ][ cycleIndex ] );
		}
		else
		{
			return Character.toUpperCase( activeKeymap[ lastKey ][ cycleIndex ] );
		}
	}
		
	public void scheduleReset()
	{
		// Only one reset is pending at a time; each press cancels the old timer, so the one-second
		// window restarts.
		if( timer != null )
		{
			timer.cancel();
			timer = null;
			resetTask = null;
		}
		
		resetTask = new RefreshTask( this );
		timer = new Timer();
		timer.schedule( resetTask, 1000L );
		
		// Cleared right after each press, so the next press of the same key cycles instead of
		// starting a new character.
		newKeyPending = false;
	}
	
	public void maskText()
	{
		if( target != null && target.getFullText().length() > 0 )
		{
			char[] toCharArray = target.getFullText().toCharArray();
			
			char lastChar = toCharArray[ toCharArray.length - 1 ];
			
			if( lastChar != '*' )
			{
				target.appendChar( lastChar );
			}
		}
		
		// Turns the label into one '*' per character of its current full text; target must be set
		// by now.
		char[] newChars = new char[ target.getFullText().length() ];
		
		for( int x = 0; x < newChars.length; x++ )
		{
			newChars[ x ] = '*';
		}
		
		target.setWrappedText( new String( newChars ) );
	}
	
	public void setTarget( TextLabel target )
	{
		this.target = target;
	}
}
