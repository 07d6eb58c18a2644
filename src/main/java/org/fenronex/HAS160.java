/*
 * Holds HAS160 state in Java arrays (a five-int hash, a two-int bit count and a 64-byte buffer),
 * which the native has160Update and has160Final declarations take as parameters.
 */
package org.fenronex;

/**
 * Strategies that implement the HAS160 算法
 */

public class HAS160 {

	////////////////////////////////////////////////////////////////////
	// Internal
	////////////////////////////////////////////////////////////////////
	private native int has160Update(int[] hash, int[] bitCount, byte[] buffers, final byte[] input, int length);
	private native int has160Final(int[] hash, int[] bitCount, byte[] buffer, final byte[] result);
	
	private int hash[] = new int[5];
	private int bitCount[]= new int[2];
	private byte[] buffer = new byte[64];
}
