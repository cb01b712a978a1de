/*
 * Runs GPIOListenerTest on Pi4J's simulated provider, pulses its two button pins and polls the
 * four relay pins. It checks that each button sets its relays and that the other button is ignored
 * for about a second afterwards.
 */
package cz.lannevan;

import static org.junit.Assert.assertEquals;

import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.SimulatedGpioProvider;

import org.junit.Test;

public class GpioRelaysTest {
    /**
     * A press is one pulse, HIGH then LOW.
     */
    private static void press(SimulatedGpioProvider gpio, Pin button) {
        gpio.setState(button, PinState.HIGH);
        gpio.setState(button, PinState.LOW);
    }

    // The relays green, light-on, red and light-off, once they show the expected levels (at most 5 s).
    private static String relays(SimulatedGpioProvider gpio, String expected) throws InterruptedException {
        String levels = null;
        // levels starts null, so at least one 100 ms wait and read always happen; on timeout the
        // last levels read are returned, so the assertion shows them.
        for (int i = 0; i < 50 && !expected.equals(levels); i++) {
            Thread.sleep(100);
            levels = gpio.getState(RaspiPin.GPIO_03) + " " + gpio.getState(RaspiPin.GPIO_24) + " "
                    + gpio.getState(RaspiPin.GPIO_23) + " " + gpio.getState(RaspiPin.GPIO_25);
        }
        return levels;
    }

    @Test
    public void buttonsSwitchRelaysAndBlockEachOtherForASecond() throws Exception {
        // Must be set before GpioFactory builds its default provider, so that provider is the
        // simulated one.
        System.setProperty("pi4j.platform", "simulated");
        SimulatedGpioProvider gpio = (SimulatedGpioProvider) GpioFactory.getDefaultProvider();
        Thread program = new Thread(() -> {
            try {
                GPIOListenerTest.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread, so the listener does not keep the JVM alive after the test.
        program.setDaemon(true);
        program.start();
        Thread.sleep(1200);

        press(gpio, RaspiPin.GPIO_00);
        assertEquals("HIGH HIGH LOW LOW", relays(gpio, "HIGH HIGH LOW LOW"));
        press(gpio, RaspiPin.GPIO_02);
        // The off press 0.3 s after the on press falls inside the block, so the relays must stay
        // as they were.
        Thread.sleep(300);
        assertEquals("HIGH HIGH LOW LOW", relays(gpio, "HIGH HIGH LOW LOW"));
        Thread.sleep(1000);
        press(gpio, RaspiPin.GPIO_02);
        assertEquals("LOW LOW HIGH HIGH", relays(gpio, "LOW LOW HIGH HIGH"));
    }
}
