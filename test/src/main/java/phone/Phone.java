package phone;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts a MIDlet in the emulator without a window, in this JVM, and reaches into its objects.
 */
public final class Phone
{
	public interface Check
	{
		boolean ok() throws Exception;
	}

	public static MIDlet start(String midletClass) throws Exception
	{
		// The system class loader puts the MIDlet in this JVM's classes, so tests see its static
		// fields; record stores stay in memory.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
		waitFor(new Check()
		{
			public boolean ok()
			{
				return MIDletBridge.getCurrentMIDlet() != null;
			}
		}, 10000);
		return MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Ends the running MIDlet as the phone does (destroyApp) and starts its suite again in the same
	 * emulator, which keeps its record stores: the next start of the MIDlet. The MIDlet's own
	 * thread, if given, is let finish first.
	 */
	public static MIDlet restart(Thread midletThread) throws Exception
	{
		final MIDlet old = MIDletBridge.getCurrentMIDlet();
		call(old, "destroyApp", new Object[] {Boolean.TRUE});
		if (midletThread != null)
		{
			// Waits at most 10 s, then restarts anyway.
			midletThread.join(10000);
		}
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor(new Check()
		{
			public boolean ok()
			{
				// Identity check: the new start is a different MIDlet object.
				return MIDletBridge.getCurrentMIDlet() != old;
			}
		}, 10000);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Waits until the check holds, failing the test after ms milliseconds. */
	public static void waitFor(Check check, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		// The check runs at least once; an exception from it ends the wait and the test.
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out");
			}
			Thread.sleep(5);
		}
	}

	private static Field field(Class c, String name) throws Exception
	{
		// Only the class itself is searched, so a field inherited from a superclass is not found,
		// unlike the methods in call.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A field of the object, or a static field when target is a Class. */
	public static Object get(Object target, String name) throws Exception
	{
		if (target instanceof Class)
		{
			return field((Class) target, name).get(null);
		}
		return field(target.getClass(), name).get(target);
	}

	public static int getInt(Object target, String name) throws Exception
	{
		return ((Number) get(target, name)).intValue();
	}

	public static void set(Object target, String name, Object value) throws Exception
	{
		if (target instanceof Class)
		{
			field((Class) target, name).set(null, value);
		}
		else
		{
			field(target.getClass(), name).set(target, value);
		}
	}

	/** Calls a method by name (the first of that name), static when target is a Class. */
	public static Object call(Object target, String name, Object[] args) throws Exception
	{
		Class c = target instanceof Class ? (Class) target : target.getClass();
		for (; c != null; c = c.getSuperclass())
		{
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++)
			{
				// Overloads are told apart by argument count only; among overloads with the same
				// count, the one taken depends on reflection order.
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
				{
					methods[i].setAccessible(true);
					return methods[i].invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A key press and release, as the phone delivers them to the canvas. */
	public static void press(Object canvas, int keyCode) throws Exception
	{
		Object[] key = new Object[] {new Integer(keyCode)};
		// Called directly on the test thread, not through the emulator's key events.
		call(canvas, "keyPressed", key);
		call(canvas, "keyReleased", key);
	}
}
