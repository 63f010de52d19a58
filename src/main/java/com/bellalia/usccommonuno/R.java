package com.bellalia.usccommonuno;

public final class R {

	private R() {}

}
