package com.telvavan.terpopuler.rafael;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the bound service to a client in this process.
 */
public class ServiceBinder<T extends Service> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
