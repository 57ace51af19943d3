package com.zentetix.miacore.provider;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.factories.Cell;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.provider.factories.Controller;

import java.util.HashMap;

/**
 * Gives the factory of a kind: Factory.of(Controller.class), Factory.of(Component.class),
 * Factory.of(Cell.class). Each factory reads the provider of its kind in provider.providers.
 */
public class Factory {
	private static final String PROVIDERS_PACKAGE = "com.zentetix.miacore.provider.providers.";

	private static final HashMap<Class<?>, Object> factories = new HashMap<>();

	/**
	 * Builds the factories from the providers. The providers are looked up by name: their tables
	 * name every screen and component class, which the factory itself does not need to know.
	 */
	public static synchronized void initialize() {
		factories.clear();
		factories.put(Controller.class, new Controller(loadProvider("MIAControllerProvider")));
		factories.put(Component.class, new Component(loadProvider("MIAComponentProvider")));
		factories.put(Cell.class, new Cell(loadProvider("MIACellProvider"), loadProvider("MIAHeaderFooterProvider")));
	}

	/**
	 * The factory of the given kind; initializes the factories on first use.
	 */
	public static synchronized <T> T of(Class<T> kind) {
		if (factories.isEmpty())
			initialize();
		return kind.cast(factories.get(kind));
	}

	private static Provider loadProvider(String name) {
		try {
			return (Provider) Class.forName(PROVIDERS_PACKAGE + name).newInstance();
		} catch (Throwable ex) {
			Logger.onChannel(Channel.DEBUG, "# provider " + name + " unavailable: " + ex);
			return new Provider(new HashMap<String, Object>());
		}
	}
}
