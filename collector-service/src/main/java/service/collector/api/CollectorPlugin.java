package service.collector.api;

import java.util.Optional;

/**
 * A collector plugin: the interface that the source code of every stored plugin implements.
 */
public interface CollectorPlugin {

	String getName();

	Optional<String> getDescription();
}
