import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.internal.runners.statements.FailOnTimeout;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/**
 * Runs a test class inside the host, as the start command runs the game: MicroEmulator's headless
 * phone (its own Image, Graphics, and RecordStore kept in memory), the jar's manifest as the
 * descriptor, and the game's classes loaded by the host's MIDlet class loader, which also
 * serves their resources. Each test gets a fresh loader, so the game starts from its initial
 * statics. The host's loader drops annotations, so the tests are found on the class as compiled
 * and run on the class as loaded; they use no @Before or @After.
 */
public final class Phone extends BlockJUnit4ClassRunner {
    /**
     * The host is started once per JVM and shared by all test classes. Only the class loader is
     * new for each test.
     */
    private static boolean started;

    public Phone(Class<?> test) throws InitializationError {
        super(test);
    }

    protected Object createTest() throws Exception {
        // The instance comes from the copy loaded by the MIDlet loader. Its statics and the game's
        // are therefore fresh for this test.
        return load(getTestClass().getJavaClass()).newInstance();
    }

    // A game stuck in a loop fails its test instead of hanging the build.
    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return FailOnTimeout.builder().withTimeout(180, TimeUnit.SECONDS).build(new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // The method is looked up by name on the loaded class, because its annotations
                    // are gone. Test methods must take no arguments.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    // Unwrapped so the test's own failure is reported, not the reflection wrapper.
                    throw e.getCause();
                } finally {
                    // As the host does when a MIDlet ends: its players are closed.
                    Method close = MIDletBridge.class.getDeclaredMethod("closeMediaPlayers");
                    close.setAccessible(true);
                    close.invoke(null);
                }
            }
        });
    }

    /**
     * Synchronized so the host starts only once, even if tests are created on several threads.
     */
    private static synchronized Class<?> load(Class<?> test) throws Exception {
        if (!started) {
            started = true;
            start();
        }
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("relaxed");
        // Test classes come first, so the tests, Play and the game all load through this one
        // loader.
        config.addAppClassPath("target/test-classes");
        config.addAppClassPath("target/classes");
        MIDletClassLoader loader = new MIDletClassLoader(Phone.class.getClassLoader());
        loader.configure(config, true);
        // The loader rewrites the classes it loads; these host classes are left as they are.
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        loader.disableClassPreporcessing(MIDletTimer.class);
        loader.disableClassPreporcessing(MIDletTimerTask.class);
        // The context's getResourceAsStream reads this field, so resources always come from the
        // current test's loader.
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(test.getName());
    }

    private static void start() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletResourceLoader.classLoader.getResourceAsStream(name);
            }

            // No URL is ever opened from a test.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common host = new Common(context);
        ArrayList<String> args = new ArrayList<String>();
        // Record stores are kept in memory, so nothing is written to disk.
        args.add("--rms");
        args.add("memory");
        host.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // What --propertiesjad does for the start command: the manifest becomes the descriptor.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        // Read from the built classes, so the build must have copied the manifest there first.
        InputStream manifest = new FileInputStream("target/classes/META-INF/MANIFEST.MF");
        ((JadProperties) jad.get(host)).read(manifest);
        manifest.close();
    }
}
