package com.jalnezo.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as a user would, and plays the steps given in the
 * system property app.steps, separated by ';': "tap ID|TEXT", "type ID TEXT", "menu ID", "back",
 * "wait MS", "deny" (refuse the next permission requests), "alarm" (fire the next alarm),
 * "notification N" (tap one), "shot FILE". After each step it prints the screen's texts; at the
 * end it saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver().launch().settle(1500);
        System.out.println(driver.describe());
        for (String step : System.getProperty("app.steps", "").split(";")) {
            String[] words = step.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "": continue;
                case "tap": driver.tap(arg); break;
                case "type": driver.type(arg.split(" ", 2)[0], arg.split(" ", 2)[1]); break;
                case "menu": driver.menu(arg); break;
                case "back": driver.back(); break;
                case "wait": driver.settle(Long.parseLong(arg)); break;
                case "deny": driver.grantPermissions = false; break;
                case "alarm": driver.fireAlarm(); break;
                case "notification": driver.tapNotification(driver.notifications().get(Integer.parseInt(arg))); break;
                case "shot": driver.screenshot(arg); break;
                default: throw new IllegalArgumentException("Unknown step: " + step);
            }
            System.out.println("> " + step.trim() + "\n" + driver.describe());
        }
        driver.screenshot("target/screen.png");
        System.out.println("Screen saved to target/screen.png");
    }
}
