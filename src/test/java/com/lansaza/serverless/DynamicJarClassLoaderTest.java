/*
 * Tests DynamicJarClassLoader against a jar built while the test runs. Each test compiles a small
 * Greeter class with the system Java compiler and packs it into a fresh jar. It then registers the
 * jar, defines the class and calls its method under aliases. Every test uses aliases of its own.
 */
package com.lansaza.serverless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynamicJarClassLoaderTest {
    /**
     * n starts at 41 and is pre-incremented, so the first greet on a fresh instance returns "hello
     * 42" and a second call on the same instance returns "hello 43".
     */
    private static final String GREETER = "package demo; public class Greeter {"
            + " private int n = 41; public String greet() { return \"hello \" + (++n); } }";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DynamicJarClassLoader loader = DynamicJarClassLoader.getInstance();

    /**
     * Compiles demo.Greeter into a temporary folder and packs it into a jar of its own.
     */
    private String greeterJar() throws Exception {
        File dir = folder.newFolder();
        File source = new File(dir, "Greeter.java");
        Files.write(source.toPath(), GREETER.getBytes("UTF-8"));
        // A result of 0 means compilation succeeded. Because of -d, demo/Greeter.class is written
        // under dir, following the package.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
        File jar = new File(dir, "greeter.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The entry name must match the package path for demo.Greeter to be found in the jar.
            out.putNextEntry(new JarEntry("demo/Greeter.class"));
            out.write(Files.readAllBytes(new File(dir, "demo/Greeter.class").toPath()));
        }
        return jar.getPath();
    }

    @Test
    public void loadJarFileIsTrueOnlyTheFirstTime() throws Exception {
        String jar = greeterJar();
        assertTrue(loader.loadJarFile(jar, "jar1"));
        // Loading the same jar path again, even under a new alias, must return false.
        assertFalse(loader.loadJarFile(jar, "jar1again"));
    }

    @Test
    public void loadClassDefinesTheClassFromTheAliasedJar() throws Exception {
        loader.loadJarFile(greeterJar(), "jar2");
        Class greeter = loader.loadClass("jar2", "demo.Greeter", "greeter2");
        assertEquals("demo.Greeter", greeter.getName());
        assertNotSame(getClass().getClassLoader(), greeter.getClassLoader());
        // An unknown jar alias and a class missing from the jar both give null.
        assertNull(loader.loadClass("noSuchJar", "demo.Greeter", "greeter2missing"));
        assertNull(loader.loadClass("jar2", "demo.Missing", "missing2"));
    }

    @Test
    public void invokeMethodCallsTheMethodOnANewInstanceEachTime() throws Exception {
        loader.loadJarFile(greeterJar(), "jar3");
        loader.loadClass("jar3", "demo.Greeter", "greeter3");
        assertEquals("hello 42", loader.invokeMethod("greeter3", "greet"));
        // The second call also returns "hello 42", so each call must use a new instance with n
        // back at 41.
        assertEquals("hello 42", loader.invokeMethod("greeter3", "greet"));
        // An unknown class alias and a missing method both give null.
        assertNull(loader.invokeMethod("noSuchClass", "greet"));
        assertNull(loader.invokeMethod("greeter3", "missing"));
    }
}
