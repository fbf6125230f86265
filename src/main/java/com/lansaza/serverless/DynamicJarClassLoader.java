/*
 * Loads jar files at runtime, resolves classes from them and calls their no-argument methods by
 * reflection, through one shared instance. Callers go in order: loadJarFile registers a loader
 * under a jar alias, loadClass resolves and caches a Class under a class alias, and invokeMethod
 * instantiates that class and calls the method. Each step returns null when the earlier alias is
 * unknown.
 */
package com.lansaza.serverless;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * 动态加载Jar文件
 */
public class DynamicJarClassLoader {
    /**
     * 已经加载的Jar文件
     */
    private Map<String, Boolean> loadedJar = new HashMap<String, Boolean>();

    /**
     * 加载的Jar文件别名
     */
    private Map<String, String> jarAlias = new HashMap<String, String>();
    /**
     * Maps each jar alias to its loader; loadClass reads only this map.
     */
    private Map<String, URLClassLoader> jarLoaded = new HashMap<String, URLClassLoader>();

    /**
     * 加载的Class类
     */
    private Map<String, Class> classLoaded = new HashMap<String, Class>();

    /**
     * 静态内部类只给JVM一个实例,而且实例化时是线程安全的,也减少了双重检查锁定这种,临界资源处理不当的疏忽
     */
    private static class DynamicJarClassLoaderHelper {
        private static final DynamicJarClassLoader instance = new DynamicJarClassLoader();
    }

    /**
     * 私有构造函数，外部不能实例化
     */
    private DynamicJarClassLoader() {
    }

    /**
     * 获取实例,单例模式
     */
    public static DynamicJarClassLoader getInstance() {
        return DynamicJarClassLoaderHelper.instance;
    }

    /**
     * 加载Jar包
     * @return 是否首次加载该Jar文件
     */
    public boolean loadJarFile(String jarFilename, String jarAliasName) {
        // Keyed by file name, so a repeat call for the same file returns false and ignores the new
        // alias.
        if (loadedJar.get(jarFilename) == null) {
            loadedJar.put(jarFilename, false);
            jarAlias.put(jarAliasName, jarFilename);

            File file = new File(jarFilename);
            try {
                URLClassLoader child = new URLClassLoader(
                        new URL[]{file.toURI().toURL()},
                        this.getClass().getClassLoader()
                );
                loadedJar.put(jarFilename, true);
                jarLoaded.put(jarAliasName, child);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Returns true even if URL conversion failed; no loader is then registered for the
            // alias.
            return true;
        }
        return false;
    }

    /**
     * 动态加载Class类
     * @return 加载成功的Class类
     */
    public Class loadClass(String jarAliasName, String className, String classAliasName) {
        URLClassLoader jarClassLoader = jarLoaded.get(jarAliasName);
        Class classToLoad = null;
        if (jarClassLoader != null) {
            try {
                // Passing true runs static initializers now; a reused class alias overwrites the
                // earlier entry.
                classToLoad = Class.forName(className, true, jarClassLoader);
                classLoaded.put(classAliasName, classToLoad);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return classToLoad;
    }

    /**
     * 动态调用方法
     */
    public Object invokeMethod(String classAliasName, String methodName) {
        Class loadedClass = classLoaded.get(classAliasName);
        if (loadedClass != null) {
            Method method = null;
            try {
                // Finds only zero-argument methods declared on the class itself; each call builds
                // a fresh instance via the no-argument constructor.
                method = loadedClass.getDeclaredMethod(methodName);
                //获得对象实例
                Object instance = loadedClass.newInstance();
                //访问对象方法
                return method.invoke(instance);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // Returned for an unknown alias or any caught failure, indistinguishable from a method
        // returning null.
        return null;
    }
}
