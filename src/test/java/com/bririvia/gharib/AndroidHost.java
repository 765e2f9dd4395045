package com.bririvia.gharib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What Android does for the app's services under Robolectric, which only records started and
 * bound services: it creates each service once, hands it every intent started for it, lets
 * IntentService workers run, destroys a service that stopped itself, and binds pages to
 * AudioCacheService.
 */
final class AndroidHost
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
	private int startIds;

	/**
	 * A new process: LocalBroadcastManager's singleton, with the receivers of earlier tests, is
	 * dropped so that this test's application gets its own.
	 */
	AndroidHost()
	{
		try
		{
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		bindCacheService();
	}

	AudioCacheService cacheService()
	{
		return (AudioCacheService) services.get(AudioCacheService.class);
	}

	/**
	 * As after the app's process ended: the service is destroyed, its maps are gone, and the next
	 * bind gets a new service.
	 */
	void restartCacheService(String... cacheFilenames)
	{
		destroy(cacheService());
		run();
		for (String filename : cacheFilenames)
			AudioCacheService.putMap(filename, null);
		bindCacheService();
	}

	private void bindCacheService()
	{
		Intent intent = new Intent(app, AudioCacheService.class);
		Service service = Robolectric.buildService(AudioCacheService.class, intent).create().get();
		services.put(AudioCacheService.class, service);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				service.onBind(intent));
	}

	/**
	 * Delivers started services and lets every thread settle until nothing is left to do.
	 */
	void run()
	{
		runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return false;
			}
		}, 300);
	}

	/**
	 * Runs until the condition holds (true) or, failing that, until the time is up (false).
	 */
	boolean runUntil(Callable<Boolean> condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		try
		{
			do
			{
				shadowOf(Looper.getMainLooper()).idle();
				Intent intent;
				while ((intent = shadowOf(app).getNextStartedService()) != null)
				{
					deliver(intent);
					shadowOf(Looper.getMainLooper()).idle();
				}
				for (Service service : services.values().toArray(new Service[0]))
					settle(service);
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return true;
				Thread.sleep(10);
			}
			while (System.currentTimeMillis() < end);
			return false;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) throws Exception
	{
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		// Robolectric lists a bind among the started services; the page's bind has no action.
		if (type == AudioCacheService.class && intent.getAction() == null)
			return;
		Service service = services.get(type);
		if (service == null)
		{
			service = Robolectric.buildService(type, intent).create().get();
			services.put(type, service);
		}
		lastStartIds.put(service, ++startIds);
		service.onStartCommand(intent, 0, startIds);
	}

	/**
	 * Waits for an IntentService's worker; a service that stopped itself after its last start
	 * is destroyed.
	 */
	private void settle(Service service) throws Exception
	{
		if (service instanceof IntentService)
		{
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			shadowOf((Looper) looper.get(service)).idle();
		}
		ShadowService shadow = shadowOf(service);
		Integer last = lastStartIds.get(service);
		if (shadow.isStoppedBySelf() && last != null && shadow.getStopSelfId() == last)
			destroy(service);
	}

	private void destroy(Service service)
	{
		services.values().remove(service);
		lastStartIds.remove(service);
		service.onDestroy();
	}
}
