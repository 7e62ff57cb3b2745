/*
 * Encrypts a string with raw RSA through Bouncy Castle's RSAEngine and returns Base64 text.
 * encryptBytes cuts the plain bytes into chunks of at most 50 bytes, encrypts each one under the
 * key from createPublicKey, and puts a length byte before each chunk. toBase64 then encodes that
 * buffer as standard Base64 with '=' padding.
 */
package de.ixmevo.misc;

import java.util.Vector;

public class RsaBase64Encoder {
	/** The modulus (decimal) to encrypt with instead of the built-in one; set from the JAD property stub-modulus. */
	public static String modulus = null;
	

	public static String encryptToBase64( final String plainText ) throws Exception {
		return toBase64(encryptBytes( plainText ));
	}

	public static byte[] encryptBytes( final String plainText ) throws Exception{

		org.bouncycastle.crypto.AsymmetricBlockCipher cipher = new  org.bouncycastle.crypto.engines.RSAEngine();
		// true selects encryption, and init must run before processBlock.
		cipher.init(true, createPublicKey());
		// getBytes uses the platform default charset, so non-ASCII text may encode differently on
		// different devices.
		byte[] plainBytes = plainText.getBytes();
		
		
		// plain text is encrypted in chunks of at most maxLength bytes
		int maxLength = 50;
		int startIndex = 0;
		Vector chunks = new Vector();
		int totalLength = 0;
		
		// A 120-byte input yields chunks of 50, 50 and 20 bytes; an empty input yields no chunks
		// and an empty result.
		while( (plainBytes.length - startIndex) > 0){
			
			int chunkLength = (plainBytes.length - startIndex);
			if (chunkLength > maxLength) chunkLength = maxLength;
			byte[] encryptedChunk = cipher.processBlock(plainBytes,startIndex,chunkLength);
			totalLength += encryptedChunk.length;
			chunks.addElement(encryptedChunk);
			startIndex += chunkLength;
			
		}
		
		// every encrypted chunk is prefixed with its length byte
		byte[] encryptedBytes = new byte[totalLength + chunks.size()];
		
		// The output is laid out as length byte then chunk bytes, repeated in chunk order.
		int destinationIndex = 0;
		for(int i=0; i < chunks.size();i++){
			
			byte[] chunk = (byte[])chunks.elementAt(i);
			encryptedBytes[destinationIndex] = (byte)chunk.length;
			destinationIndex++;
			for(int j= 0 ; j < chunk.length ; j++ )	 {
				encryptedBytes[destinationIndex]= chunk[j];
				destinationIndex++;
			}
		}

		return encryptedBytes;
		
	}

	/**
	 * Both strings are parsed as base-10 by BigInteger(String), and the exponent is 65537.
	 */
	private static org.bouncycastle.crypto.params.RSAKeyParameters createPublicKey() {
		String nHex = "152176993831798707623278717288968604790622878180475568984267804502883510702862405997679162022411533897277338445512891411887195252023548877494926449978655918856148567699616948257372645189059363966624023991017660836141158912661956988908112137235209211203238085939759305599751020847436121192929657400345664670983";
		// The static field is read on every call, so a value set before encrypting takes effect at
		// once.
		if (modulus != null) nHex = modulus;
		String eHex = "65537";
		java.math.BigInteger modulus = new java.math.BigInteger(nHex);
		java.math.BigInteger exponent = new java.math.BigInteger(eHex);
		// false marks the parameters as a public key.
		return new org.bouncycastle.crypto.params.RSAKeyParameters(false, modulus, exponent);
	}

    public static String toBase64( byte[] bytes ) {
        StringBuffer ret = new StringBuffer();
        int Index;
        // Each whole 3-byte group gives four characters; with 7 bytes the loop runs at Index 0 and
        // 3 and leaves one byte at Index 6.
        for (Index = 0; Index < (bytes.length - (bytes.length % 3)); Index = Index + 3) {
            // The masks strip the sign bits that >> copies in from negative bytes, which keeps
            // each index in 0..63.
            ret.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte) ((bytes[Index] >> 2) & (byte) 0x3F)));
            ret.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte) ((((byte) (bytes[Index] & (byte) 0x03)) << 4) + ((bytes[Index + 1] >> 4) & (byte) 0x0F))));
            ret.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte) ((((byte) (bytes[Index + 1] & (byte) 0x0F)) << 2) + ((bytes[Index + 2] >> 6) & (byte) 0x03))));
            ret.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte) (bytes[Index + 2] & (byte) 0x3f)));
        }
        if ((bytes.length % 3) != 0) {
            // Two leftover bytes give three characters plus one '='.
            if ((bytes.length % 3) == 2) {
                ret.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte) ((bytes[Index] >> 2) & (byte) 0x3F)));
                ret.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte) ((((byte) (bytes[Index] & (byte) 0x03)) << 4) + ((bytes[Index + 1] >> 4) & (byte) 0x0F))));
                ret.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte) (((byte) (bytes[Index + 1] & (byte) 0x0F)) << 2)));
                ret.append("=");
            } else if ((bytes.length % 3) == 1) {
                // One leftover byte gives two characters plus '=='; the byte 0x4D becomes "TQ==".
                ret.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte) ((bytes[Index] >> 2) & (byte) 0x3F)));
                ret.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt((byte) (((byte) (bytes[Index] & (byte) 0x03)) << 4)));
                ret.append("==");
            }
        }
        return ret.toString();
    }

}
