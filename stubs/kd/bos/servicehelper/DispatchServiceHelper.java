// Stand-in for the application platform: calls a service of another module by name. The class serving
// (app, service) is registered in dispatch-services.properties on the classpath (key "<app>.<service>", value the
// class name), or else in src/main/resources under the working directory; it is made with its no-arg
// constructor and its public method of that name taking that many arguments is called.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Looks up the class registered for the app and service, then calls by reflection its first public
 * method with the given name and argument count; this stub ignores cloudId.
 */
public class DispatchServiceHelper {

    private static final String REGISTRY = "dispatch-services.properties";

    private static volatile Properties services;

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        String key = appId + "." + serviceName;
        String className = services().getProperty(key);
        if (className == null || className.trim().isEmpty()) {
            throw new IllegalStateException("no service registered for " + key + " in " + REGISTRY);
        }
        Object[] args = paras == null ? new Object[0] : paras;
        try {
            Class<?> clazz = Class.forName(className.trim());
            Method target = null;
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    target = method;
                    break;
                }
            }
            if (target == null) {
                throw new IllegalStateException("no public method " + methodName + " with " + args.length
                        + " arguments in " + className);
            }
            Object service = java.lang.reflect.Modifier.isStatic(target.getModifiers()) ? null
                    : clazz.getDeclaredConstructor().newInstance();
            return target.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + key + "." + methodName + ": " + e, e);
        }
    }

    /**
     * Reads the registry once and keeps it in the volatile field; when neither file exists the
     * registry stays empty, so every call fails with IllegalStateException.
     */
    private static Properties services() {
        Properties loaded = services;
        if (loaded != null) {
            return loaded;
        }
        loaded = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream(REGISTRY)) {
            if (in != null) {
                try (Reader reader = new java.io.InputStreamReader(in, StandardCharsets.UTF_8)) {
                    loaded.load(reader);
                }
            } else {
                Path file = Paths.get("src/main/resources", REGISTRY);
                if (Files.isRegularFile(file)) {
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        loaded.load(reader);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        services = loaded;
        return loaded;
    }
}
