/*
 * Switches four relay outputs on a Raspberry Pi through Pi4J, driven by two button inputs. A
 * change on the "on" input drives the green and light-on relays high and the red and light-off
 * relays low, and a change on the "off" input does the reverse. Both listeners share one timestamp
 * and lock, so after any accepted event all further events on either button are ignored for one
 * second. main provisions the pins, prints their states, registers the listeners and then idles
 * while the callbacks do the work.
 */
package cz.lannevan;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent;
import com.pi4j.io.gpio.event.GpioPinListenerDigital;

import java.util.concurrent.atomic.AtomicLong;

public class GPIOListenerTest {

    /**
     * Time in milliseconds of the last accepted button event, shared by both listeners. It starts
     * at launch time, so events in roughly the first second after start are ignored.
     */
    private static final AtomicLong lastActivation = new AtomicLong(System.currentTimeMillis());
    /**
     * Debounce window in milliseconds. An event is accepted only if strictly more than this has
     * passed since the last accepted one: with the last event at 5000, an event at 6000 is
     * rejected and one at 6001 is accepted.
     */
    private static long nextActivationStep = 1000L;

	public static void main(String[] args) throws Exception {
	    // create gpio controller
		final GpioController gpio = GpioFactory.getInstance();
		
	    // provision gpio pi pins as input pins with its internal pull down resistor enabled
	    final GpioPinDigitalInput pinButtonOn = gpio.provisionDigitalInputPin(RaspiPin.GPIO_00, PinPullResistance.PULL_DOWN);
	    final GpioPinDigitalInput pinButtonOff = gpio.provisionDigitalInputPin(RaspiPin.GPIO_02, PinPullResistance.PULL_DOWN);
	
	    // provision outputs
	    final GpioPinDigitalOutput pinRelayGreen = gpio.provisionDigitalOutputPin(RaspiPin.GPIO_03, PinState.LOW);
	    final GpioPinDigitalOutput pinRelayRed = gpio.provisionDigitalOutputPin(RaspiPin.GPIO_23, PinState.LOW);
	    final GpioPinDigitalOutput pinRelayLightOn = gpio.provisionDigitalOutputPin(RaspiPin.GPIO_24, PinState.LOW);
	    final GpioPinDigitalOutput pinRelayLightOff = gpio.provisionDigitalOutputPin(RaspiPin.GPIO_25, PinState.LOW);
	
	    // set shutdown state for this input pin
	    pinButtonOn.setShutdownOptions(true);
	    pinButtonOff.setShutdownOptions(true);
		
        System.out.println("main thread: " + Thread.currentThread().getId());
        System.out.println("pinRelayGreen state: " + pinRelayGreen.getState());
        System.out.println("pinRelayRed state: " + pinRelayRed.getState());
        System.out.println("pinRelayLightOn state: " + pinRelayLightOn.getState());
        System.out.println("pinRelayLightOff state: " + pinRelayLightOff.getState());
        System.out.println("pinButtonOn state: " + pinButtonOn.getState());
        System.out.println("pinButtonOff state: " + pinButtonOff.getState());
        
        pinButtonOn.addListener(new GpioPinListenerDigital() {
			
			@Override
			public void handleGpioPinDigitalStateChangeEvent(final GpioPinDigitalStateChangeEvent event) {
			    long previousActivation = lastActivation.get();
                long currentTime = System.currentTimeMillis();
                // This check without the lock lets bounce events inside the window return at once.
                // The check is then repeated under the lock, so two events that both pass here
                // cannot both switch the relays.
                if (previousActivation+nextActivationStep < currentTime) {
                    synchronized (lastActivation) {
                        previousActivation = lastActivation.get();
                        currentTime = System.currentTimeMillis();
                        if (previousActivation+nextActivationStep < currentTime) {
                            // The timestamp is stored before the relays switch, so the window is
                            // measured from when the event is accepted.
                            lastActivation.set(currentTime);
                            
                            // "On" pattern: green and light-on go high, light-off and red go low.
                            pinRelayGreen.high();
                            pinRelayLightOn.high();
                            pinRelayLightOff.low();
                            pinRelayRed.low();
                            
                            System.out.println("main thread: " + Thread.currentThread().getId());
                            System.out.println("pinRelayGreen state: " + pinRelayGreen.getState());
                            System.out.println("pinRelayRed state: " + pinRelayRed.getState());
                            System.out.println("pinRelayLightOn state: " + pinRelayLightOn.getState());
                            System.out.println("pinRelayLightOff state: " + pinRelayLightOff.getState());
                            System.out.println("pinButtonOn state: " + pinButtonOn.getState());
                            System.out.println("pinButtonOff state: " + pinButtonOff.getState());
                        }
                    }
                }
			}
		});
        pinButtonOff.addListener(new GpioPinListenerDigital() {
			
			@Override
			public void handleGpioPinDigitalStateChangeEvent(final GpioPinDigitalStateChangeEvent event) {
                long previousActivation = lastActivation.get();
                long currentTime = System.currentTimeMillis();
                if (previousActivation+nextActivationStep < currentTime) {
                    // This is the same lock and timestamp as the "on" listener, so one window
                    // covers both buttons. An "off" event within a second of an "on" event is
                    // dropped.
                    synchronized (lastActivation) {
                        previousActivation = lastActivation.get();
                        currentTime = System.currentTimeMillis();
                        if (previousActivation+nextActivationStep < currentTime) {
                            lastActivation.set(currentTime);
                            
                            // "Off" pattern, the exact mirror of the "on" listener.
                            pinRelayGreen.low();
                            pinRelayLightOn.low();
                            pinRelayLightOff.high();
                            pinRelayRed.high();
                            
                            System.out.println("main thread: " + Thread.currentThread().getId());
                            System.out.println("pinRelayGreen state: " + pinRelayGreen.getState());
                            System.out.println("pinRelayRed state: " + pinRelayRed.getState());
                            System.out.println("pinRelayLightOn state: " + pinRelayLightOn.getState());
                            System.out.println("pinRelayLightOff state: " + pinRelayLightOff.getState());
                            System.out.println("pinButtonOn state: " + pinButtonOn.getState());
                            System.out.println("pinButtonOff state: " + pinButtonOff.getState());
                        }
                    }
                }
			}
		});
        
        // Keeps the main thread alive so the program keeps running and the listeners stay
        // registered.
        while(true) {
        	Thread.sleep(5000);
        }
	}

}
