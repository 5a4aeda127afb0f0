package kd.scm.pds.common.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Creates the extension plug-ins registered under a number, in their registered order. The
 * registrations ship in extplugins.properties, one file a module on the class path:
 * NUMBER=class1,class2.
 */
public class ExtPluginFactory {

    private static final String REGISTRATIONS = "extplugins.properties";
    /**
     * Created when the class loads, so the registration files are read once. An unreadable file
     * makes class initialization fail.
     */
    private static final ExtPluginFactory INSTANCE = new ExtPluginFactory();

    private final Properties registrations = new Properties();
    private final Map<String, List<Object>> shared = new ConcurrentHashMap<>();

    private ExtPluginFactory() {
        try {
            // getResources finds the file in every module on the class path, not only the first.
            Enumeration<URL> files = ExtPluginFactory.class.getClassLoader().getResources(REGISTRATIONS);
            while (files.hasMoreElements()) {
                Properties file = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    // The file is read as UTF-8, whereas Properties.load on a bare stream would
                    // assume ISO-8859-1.
                    file.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                // A number registered in several files gets all their classes, joined in class
                // path order. For example, A=x and A=y give A=x,y.
                file.forEach((number, classes) -> registrations.merge(number, classes, (a, b) -> a + "," + b));
            }
        } catch (IOException e) {
            throw new IllegalStateException(REGISTRATIONS, e);
        }
    }

    public static ExtPluginFactory getInstance() {
        return INSTANCE;
    }

    /** New instances of the classes registered under the number, in order; none when nothing is. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getExtPluginInstances(String number) {
        List<T> plugins = new ArrayList<>();
        // An unregistered number splits the empty default into one blank name. That name, and
        // blanks left by stray commas, are skipped below.
        for (String className : registrations.getProperty(number, "").split(",")) {
            if (!className.trim().isEmpty()) {
                try {
                    // Every call makes fresh instances with the no-argument constructor. The cast
                    // to T is unchecked, so a wrong type fails only where the caller uses it.
                    plugins.add((T) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(String.format(ResManager.loadKDString("扩展插件%1$s无法加载。",
                            "ExtPluginFactory_0", "scm-pds-common"), className.trim()), e);
                }
            }
        }
        return plugins;
    }

    /**
     * The plug-ins registered under the number, in order, each created once and then shared (for
     * handlers that hold no state). Every caller gives a null default plug-in, so none is added
     * when nothing is registered.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getExtPluginInstancesSingle(String number, T defaultPlugin) {
        // Cached per number for the factory's whole life. Every caller gets the same list, so it
        // must not be changed.
        return (List<T>) shared.computeIfAbsent(number, this::getExtPluginInstances);
    }

    /** The first plug-in registered under the number, or null. */
    public Object getExtPluginInstance(String number) {
        List<Object> plugins = getExtPluginInstances(number);
        // Creates every registered plug-in only to return the first.
        return plugins.isEmpty() ? null : plugins.get(0);
    }

    /**
     * Runs the handlers registered under the number on the context in order, stopping at the first
     * that leaves it not succeeded; that failure is thrown as a business exception if asked.
     */
    public static void executeExtplugin(String number, ExtPluginContext context, boolean isThrowException) {
        context.setPluginNumber(number);
        // A registered class that is not an IExtPluginHandler fails here with a
        // ClassCastException.
        for (IExtPluginHandler handler : INSTANCE.<IExtPluginHandler>getExtPluginInstances(number)) {
            handler.process(context);
            // Success is checked after each handler, so later handlers run only while all earlier
            // ones succeeded, and they see the earlier ones' changes.
            if (!context.isSucced()) {
                if (isThrowException) {
                    throw new KDBizException(context.getMessage());
                }
                return;
            }
        }
    }
}
