package com.dralavio.printing_apis;

public final class R {
	private R() {
		// no public constructor
	}

}
