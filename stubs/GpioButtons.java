/*
 * Stand-in for the Raspberry Pi's GPIO, which can't be had here: it selects Pi4J's own simulated
 * platform, starts GPIOListenerTest on it and turns typed lines into button presses, "on" on
 * GPIO_00 and "off" on GPIO_02 (the pin goes HIGH, then LOW). The program prints the relays.
 *
 *   java -cp target/lannevan-1.6.1-jar-with-dependencies.jar stubs/GpioButtons.java
 */
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.SimulatedGpioProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class GpioButtons {
    public static void main(String[] args) throws Exception {
        System.setProperty("pi4j.platform", "simulated");
        SimulatedGpioProvider gpio = (SimulatedGpioProvider) GpioFactory.getDefaultProvider();
        Thread program = new Thread(() -> {
            try {
                cz.lannevan.GPIOListenerTest.main(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        program.setDaemon(true);
        program.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String button = line.trim();
            if (button.equals("on") || button.equals("off")) {
                Pin pin = button.equals("on") ? RaspiPin.GPIO_00 : RaspiPin.GPIO_02;
                gpio.setState(pin, PinState.HIGH);
                gpio.setState(pin, PinState.LOW);
            } else {
                System.out.println("type on or off");
            }
        }
    }
}
