package com.telsarix.enginesdk;

class KeyTable {

	// placeholder key words (64 entries)
	public static final int keyWords[] = new int[64];

}
