package com.zentetix.miacore.provider;

import com.zentetix.miacore.provider.factories.Cell;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.provider.providers.MIACellProvider;
import com.zentetix.miacore.provider.providers.MIAComponentProvider;
import com.zentetix.miacore.provider.providers.MIAControllerProvider;
import com.zentetix.miacore.provider.providers.MIAHeaderFooterProvider;

import java.util.HashMap;

/**
 * Gives the factory of a kind: Factory.of(Controller.class), Factory.of(Component.class),
 * Factory.of(Cell.class). Each factory reads the provider of its kind in provider.providers.
 */
public class Factory {
	private static final HashMap<Class<?>, Object> factories = new HashMap<>();

	/**
	 * Builds the factories from the providers.
	 */
	public static synchronized void initialize() {
		factories.clear();
		factories.put(Controller.class, new Controller(new MIAControllerProvider()));
		factories.put(Component.class, new Component(new MIAComponentProvider()));
		factories.put(Cell.class, new Cell(new MIACellProvider(), new MIAHeaderFooterProvider()));
	}

	/**
	 * The factory of the given kind; initializes the factories on first use.
	 */
	public static synchronized <T> T of(Class<T> kind) {
		if (factories.isEmpty())
			initialize();
		return kind.cast(factories.get(kind));
	}
}
