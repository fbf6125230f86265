/*
 * Passes three command-line arguments, a jar path, a class name and a method name, in turn through
 * the shared loader, and prints each result.
 */
import com.lansaza.serverless.DynamicJarClassLoader;

/**
 * Loads JAR, loads CLASS from it and invokes its parameterless METHOD, printing each result.
 */
public class DynamicJarClassLoaderExample {
    public static void main(String[] args) {
        DynamicJarClassLoader loader = DynamicJarClassLoader.getInstance();
        System.out.println("loadJarFile: " + loader.loadJarFile(args[0], "jar"));
        // The aliases chain the calls: "jar" refers to the jar loaded above, and "class" names
        // this class for the next call.
        System.out.println("loadClass: " + loader.loadClass("jar", args[1], "class"));
        System.out.println("invokeMethod: " + loader.invokeMethod("class", args[2]));
    }
}
