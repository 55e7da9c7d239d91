package com.telvavan.terpopuler.rafael;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: a started service is only recorded, so these run
 * it as Android would.
 */
final class Host {
	private Host() {
	}

	/** Runs every service started so far, and those they start, until none is left. */
	static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			run(intent);
		}
	}

	/** Builds the intent's service, hands it the intent and, for an IntentService, waits for its work. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T run(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		T service = controller.get();
		if (service instanceof IntentService) {
			idle(service);
			controller.destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** Waits until an IntentService's worker has handled what it was handed. */
	static void idle(Service service) {
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
