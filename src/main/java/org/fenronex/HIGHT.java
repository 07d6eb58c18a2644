/*
 * Keeps HIGHT CBC state in Java arrays: 8-byte feedback, IV and block buffers plus a key schedule.
 * The native init, process and close declarations take these buffers as arguments.
 */
package org.fenronex;

/**
 * Strategies that implement the HIGHT algorithm
 */

public class HIGHT {
	public HIGHT() {
		feedback = new byte[8];
		keySchedule = new KeySchedule();
		iv = new byte[8];
		block = new byte[8];
	}

	////////////////////////////////////////////////////////////////////
	// Internal
	////////////////////////////////////////////////////////////////////
	private native void hightCBCInit(byte[] key, byte[] iv, byte[] subkeys);
	private native void hightCBCClose(int opmode, byte[] feedback, byte[] iv, byte[] block, byte[] key, byte[] subkeys, int initialized);
	private native int hightCBCProcess(int opmode, int[] state, byte[] feedback, byte[] iv, byte[] block, byte[] key, byte[] subkeys, final byte[] input, final int count, byte[] output, int ooff);

	private byte[] feedback;
	private KeySchedule keySchedule;
	private byte[] iv;
	private byte[] block;
	
	/**
	 * Pairs a 16-byte key with 128 bytes of subkeys (8 * 16), matching the key and subkeys
	 * parameters of the native declarations.
	 */
	private class KeySchedule {
		private byte[] key = new byte[16];
		private byte subkeys[] = new byte[8 * 16];

		public KeySchedule() {
		}
	}
}
