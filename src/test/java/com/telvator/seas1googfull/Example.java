/*
 * Runs a list of NativeBridge calls read from the "calls" system property against a launched
 * MainActivity. Each call's first word names a public method, found by name and argument count;
 * the remaining words become its arguments, converted to Integer for int parameters and kept as
 * String otherwise. The call and any return value are printed, then 1500 ms pass so the program
 * can react before the next call.
 */
package com.telvator.seas1googfull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Plays the game scripts' part: starts the program, creates NativeBridge with MainActivity and
 * calls the NativeBridge methods given in -Dcalls, separated by ';', each with its arguments,
 * e.g. -Dcalls="ShowIndicatorView; OpenURL Terms; FA_StartLevel Adventure 1 7 7".
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run() throws Exception
    {
        GameHost host = new GameHost();
        NativeBridge bridge = new NativeBridge(host.launch());
        // With the property unset the split yields one empty string, which the check below skips.
        for (String call : System.getProperty("calls", "").split(";"))
        {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty())
                continue;
            Method method = find(words[0], words.length - 1);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++)
            {
                // Only int and String parameters are handled; "FA_StartLevel Adventure 1 7 7"
                // passes "Adventure" and, where the parameters are int, 1, 7 and 7.
                args[i] = types[i] == int.class ? Integer.valueOf(words[i + 1]) : words[i + 1];
            }
            System.out.println("[game] " + call.trim());
            Object result = method.invoke(bridge, args);
            if (method.getReturnType() != void.class)
            {
                System.out.println("[game] " + words[0] + " returned " + result);
            }
            host.pass(1500);
        }
        host.close();
    }

    /**
     * Returns the first public method, inherited ones included, whose name and parameter count
     * match; overloads with equal counts are not told apart.
     */
    private static Method find(String name, int argumentCount)
    {
        for (Method m : NativeBridge.class.getMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == argumentCount)
                return m;
        }
        throw new IllegalArgumentException("NativeBridge has no " + name + " with " + argumentCount + " arguments");
    }
}
