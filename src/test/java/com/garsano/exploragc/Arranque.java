/*
 * Runs ArranqueApp through JUnit with Robolectric's preinstrumented jars turned off, prints the
 * trace of each failure, and exits with 0 when every test passed and 1 otherwise.
 */
package com.garsano.exploragc;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app under Robolectric outside surefire (README: the start command). */
public final class Arranque {

	private Arranque() {
	}

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result resultado = JUnitCore.runClasses(ArranqueApp.class);
		for (Failure fallo : resultado.getFailures()) {
			System.out.println(fallo.getTrace());
		}
		System.exit(resultado.wasSuccessful() ? 0 : 1);
	}
}
