/*
 * Checks load against Supplier, a bootstrap interface, with one source that works and one source
 * per refusal. The refused sources are null and blank text, code that does not compile, a class of
 * the wrong type, and a class with no no-argument constructor.
 */
package pluginloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class PluginLoaderTest {

	@Test
	void loadsTheClassOfTheSource() throws Exception {
		Supplier<?> plugin = new PluginLoader().load("public class Greeting implements java.util.function.Supplier<String> { public String get() { return \"hello\"; } }", Supplier.class);
		assertEquals("hello", plugin.get());
	}

	@Test
	void refusesSourcesWithoutAPluginThatCanBeCreated() {
		assertRefused(null, "no source code");
		assertRefused(" ", "no source code");
		assertRefused("public class Broken implements java.util.function.Supplier<String> {", "does not compile:\nline 1:");
		assertRefused("public class Task implements Runnable { public void run() {} }", "no class that is a java.util.function.Supplier");
		// This source compiles and matches the type, so the failure comes only from the missing
		// no-argument constructor.
		assertRefused("public class Counter implements java.util.function.Supplier<Integer> { public Counter(int start) {} public Integer get() { return 0; } }", "cannot be created");
	}

	private void assertRefused(String sourceCode, String message) {
		PluginLoader.LoadingException exception = assertThrows(PluginLoader.LoadingException.class, () -> new PluginLoader().load(sourceCode, Supplier.class));
		// The actual message is passed as the failure text, so a mismatch shows what the loader
		// said.
		assertTrue(exception.getMessage().contains(message), exception.getMessage());
	}
}
