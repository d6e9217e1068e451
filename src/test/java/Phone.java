import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless phone with a record store in
 * memory, and runs a test's scenario inside the phone. The phone loads the game (and the
 * scenario) through its own MIDlet class loader, which also serves the game's resources, so a
 * scenario class sees the running game's statics. Each test class runs in a JVM of its own (see
 * the pom), so every class starts a fresh game.
 */
final class Phone {
    private Phone() {
    }

    /** Starts the game and runs the scenario (a Callable) inside the phone. */
    static void run(Class scenario) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] {"--device", "phone/device.xml", "--rms", "memory", "GameMIDlet"});
        }
        long end = System.currentTimeMillis() + 60000;
        while (MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(10);
        }
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        ((Callable) loader.loadClass(scenario.getName()).newInstance()).call();
    }
}
