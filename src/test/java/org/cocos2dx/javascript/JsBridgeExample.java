/*
 * Runs Interfaces methods inside a Robolectric activity from a text file of calls, printing each
 * return value and the scripts sent to JS. Native calls can be tried this way without the game.
 * main runs the single test through JUnitCore.
 */
package org.cocos2dx.javascript;

import java.lang.reflect.Method;
import java.nio.file.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

// Plays JS: calls Interfaces for each method|arg|... line of the file -Dcalls names.
@RunWith(RobolectricTestRunner.class)
public class JsBridgeExample {
    public static void main(String[] args) {
        // Turns off Robolectric's preinstrumented jars when run from main.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        JUnitCore.main(JsBridgeExample.class.getName());
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupActivity(AppActivity.class);
        // Sends log output, including every script the bridge is given, to standard output.
        ShadowLog.stream = System.out;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.split("\\|");
            for (Method method : Interfaces.class.getMethods()) {
                // Lines starting with # are skipped. A method matches by name and argument count,
                // so a line that matches none does nothing, and one that matches several invokes
                // each.
                if (!line.startsWith("#") && method.getName().equals(call[0]) && method.getParameterCount() == call.length - 1) {
                    Object[] values = new Object[call.length - 1];
                    for (int i = 0; i < values.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        // int and boolean parameters are parsed and other parameters get the raw
                        // string; for example, setCameraPos|10|20 calls setCameraPos("10","20").
                        values[i] = type == int.class ? (Object) Integer.valueOf(call[i + 1])
                                : type == boolean.class ? Boolean.valueOf(call[i + 1]) : call[i + 1];
                    }
                    System.out.println(call[0] + " -> " + method.invoke(null, values));
                    // Runs posted UI-thread work, such as view changes, before the next line.
                    ShadowLooper.idleMainLooper();
                }
            }
        }
    }
}
