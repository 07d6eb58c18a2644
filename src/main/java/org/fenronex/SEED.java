/*
 * Keeps SEED CBC state in Java arrays that the native init, block and encrypt/decrypt declarations
 * take as parameters: 16-byte IV, chain and block buffers, and 32 round keys.
 */
package org.fenronex;

/**
 * Strategies that implement the SEED algorithm
 */

public class SEED {
	public SEED() {
		iv = new byte[16];
		roundKeys = new int[32];
		chain = new byte[16];
		// One-element arrays let the native decrypt routine write a length back into this object;
		// the encrypt routine takes blockLength by value instead.
		chainLength = new int[1];
		block = new byte[16];
		blockLength = new int[1];
	}

	////////////////////////////////////////////////////////////////////
	// Internal
	////////////////////////////////////////////////////////////////////
	private native int seedCBCInit(final byte[] key, int[] roundKeys);
	private native int internalSeedCBCProcessEnc(int opmode, final int roundKeys[], byte[] iv, byte[] chain, int chainLength[], byte[] block, int blockLength, final byte[] input, int inputOffset);
	private native int internalSeedProcessBlocks(final int[] roundKeys, byte[] iv, byte[] cipherSrc, byte[] plainDst, int blockLength);
	private native int internalSeedCBCProcessDec(int opmode, final int roundKeys[], byte[] iv, byte[] chain, int[] chainLength, byte[] block, int[] blockLength, byte[] input, int inputOffset, byte[] output, int outputOffset);

	private byte[] iv;
	private int[] roundKeys;
	private byte[] chain; 
	private int chainLength[]; 
	private byte[] block;
	private int blockLength[];
}
