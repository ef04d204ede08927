package com.zy.find;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * An app's receiver for the library's FindUtils.ACTION_* local broadcasts. It keeps what it hears
 * and waits for it in real time while running the main looper, whose clock it keeps in step.
 */
public class Heard extends BroadcastReceiver
{
	private static final long PATIENCE_MS = 40000;
	private final List<Intent> intents = new ArrayList<Intent>();
	private final Context context;
	private final boolean print;

	private Heard(Context context, boolean print) {
		this.context = context;
		this.print = print;
	}

	public static Heard register(Context context, boolean print) {
		Heard heard = new Heard(context, print);
		IntentFilter filter = new IntentFilter();
		for (Field field : FindUtils.class.getFields()) {
			if (field.getName().startsWith("ACTION_")) {
				try {
					filter.addAction((String) field.get(null));
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(heard, filter);
		return heard;
	}

	public void unregister() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		intents.add(intent);
		if (print) {
			System.out.println(describe(intent));
		}
	}

	/** The action's last part and its extras, byte arrays in hex. */
	public static String describe(Intent intent) {
		StringBuilder sb = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : new TreeSet<String>(extras.keySet())) {
				Object value = extras.get(key);
				sb.append(' ').append(key).append('=');
				if (value instanceof byte[]) {
					for (byte b : (byte[]) value) {
						sb.append(String.format("%02x", b));
					}
				} else {
					sb.append(value);
				}
			}
		}
		return sb.toString();
	}

	/** Waits for the first unclaimed broadcast of this action, claims it and returns it. */
	public Intent await(String action) {
		long end = System.nanoTime() + PATIENCE_MS * 1000000L;
		while (System.nanoTime() < end) {
			Intent intent = claim(action);
			if (intent != null) {
				return intent;
			}
			run(10);
		}
		throw new AssertionError("not heard: " + action + " (heard " + Arrays.toString(intents.toArray()) + ")");
	}

	private Intent claim(String action) {
		for (Iterator<Intent> it = intents.iterator(); it.hasNext(); ) {
			Intent intent = it.next();
			if (action.equals(intent.getAction())) {
				it.remove();
				return intent;
			}
		}
		return null;
	}

	/** Drops what was heard and not claimed. */
	public void forget() {
		intents.clear();
	}

	/** Runs for ms and tells whether no broadcast of this action came, claiming those that did. */
	public boolean none(String action, long ms) {
		run(ms);
		boolean none = true;
		while (claim(action) != null) {
			none = false;
		}
		return none;
	}

	/** Lets ms of real time pass, running the main looper with its clock in step. */
	public static void run(long ms) {
		long end = System.nanoTime() + ms * 1000000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
