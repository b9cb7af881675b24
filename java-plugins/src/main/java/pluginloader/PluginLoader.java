/*
 * Turns a plugin's Java source text into a live instance of a requested type without writing to
 * disk. load checks the source and builds a class path from the running one plus the location of
 * the requested type. It then compiles the single source through the system Java compiler and
 * sends the output into an in-memory map from class name to bytes. Those classes are defined in a
 * new class loader whose parent is the type's loader, and the first top-level class that is
 * assignable to the type is instantiated. Every failure along the way becomes a LoadingException
 * with a readable message.
 */
package pluginloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles the source code of a plugin in memory and creates an instance of its class.
 */
public class PluginLoader {

	/**
	 * Thrown when a plugin's source is missing, does not compile or has no class that can be created as the wanted type.
	 */
	public static class LoadingException extends Exception {

		public LoadingException(String message) {
			super(message);
		}
	}

	/**
	 * Compiles the source against the class path and the location of the type, and creates its class with
	 * the no-argument constructor.
	 */
	public <T> T load(String sourceCode, Class<T> type) throws LoadingException {
		// Blank includes whitespace-only text such as " ", which is refused like null.
		if (sourceCode == null || sourceCode.isBlank()) {
			throw new LoadingException("The plugin has no source code");
		}
		String classPath = System.getProperty("java.class.path");
		// The type's own jar or directory is added because a type on the module path may not
		// appear in java.class.path. The code source is null for bootstrap classes such as
		// Supplier, which the compiler finds anyway.
		CodeSource typeSource = type.getProtectionDomain().getCodeSource();
		try {
			if (typeSource != null) {
				// toURI and then Paths.get turn a file URL into a path, and a non-file location
				// throws and is reported below.
				classPath += File.pathSeparator + Paths.get(typeSource.getLocation().toURI());
			}
		} catch (Exception exception) {
			throw new LoadingException("The location of " + type.getName() + " is unknown: " + exception.getMessage());
		}

		// the source is accepted under any file name; the class files are kept in memory
		JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///Plugin.java"), JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return sourceCode;
			}

			@Override
			public boolean isNameCompatible(String simpleName, Kind kind) {
				// Without this, javac would require a public class to be named Plugin to match
				// Plugin.java. Accepting any name lets classes such as Greeting compile.
				return true;
			}
		};
		Map<String, ByteArrayOutputStream> classFiles = new HashMap<>();
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		JavaFileManager fileManager = new ForwardingJavaFileManager<>(compiler.getStandardFileManager(diagnostics, null, null)) {
			@Override
			public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
				// There is one output object per class file, including nested and anonymous
				// classes, keyed by binary name such as Outer$Inner.
				return new SimpleJavaFileObject(URI.create("bytes:///" + className), kind) {
					@Override
					public OutputStream openOutputStream() {
						ByteArrayOutputStream classFile = new ByteArrayOutputStream();
						// Each class is registered when javac opens its stream, so the map holds
						// exactly the classes written.
						classFiles.put(className, classFile);
						return classFile;
					}
				};
			}
		};
		// A null writer sends any extra compiler output to System.err, while the diagnostics are
		// gathered in the collector.
		if (!compiler.getTask(null, fileManager, diagnostics, List.of("-classpath", classPath), null, List.of(source)).call()) {
			StringBuilder message = new StringBuilder("The plugin does not compile:");
			diagnostics.getDiagnostics().forEach(diagnostic -> message.append(String.format("\nline %d: %s", diagnostic.getLineNumber(), diagnostic.getMessage(null))));
			throw new LoadingException(message.toString());
		}

		// The parent is the type's loader, so the plugin sees the same Class object for the
		// interface and the cast below succeeds. findClass is reached only for names the parent
		// cannot resolve.
		ClassLoader classLoader = new ClassLoader(type.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				ByteArrayOutputStream classFile = classFiles.get(name);
				if (classFile == null) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, classFile.toByteArray(), 0, classFile.size());
			}
		};
		// The iteration order of the map decides which class is tried first when several qualify.
		for (String className : classFiles.keySet()) {
			try {
				Class<?> pluginClass = classLoader.loadClass(className);
				// Only top-level classes count, so a matching nested or anonymous class is not
				// instantiated. A class that fails the check is simply passed over.
				if (type.isAssignableFrom(pluginClass) && pluginClass.getEnclosingClass() == null) {
					return type.cast(pluginClass.getDeclaredConstructor().newInstance());
				}
			} catch (ReflectiveOperationException | LinkageError exception) {
				// A matching class without an accessible no-argument constructor ends here, as
				// does one whose constructor throws or a class that fails to link.
				throw new LoadingException("The plugin class " + className + " cannot be created: " + exception);
			}
		}
		// Reached when compilation succeeded but no top-level class is of the type, for example a
		// Runnable asked for as a Supplier.
		throw new LoadingException("The plugin has no class that is a " + type.getName());
	}
}
