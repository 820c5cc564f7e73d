package fr.dalsania.autonome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android launches it and prints what the screen shows (README's start
 * command). Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        MainActivity activity = Host.start();
        Host.run(3_000);
        System.out.println("\n" + Host.screen(activity));
        Host.stop();
    }
}
