import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.TestClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a test class inside the phone: starts MicroEmulator's headless device with MainMidlet, as
 * the README's start command does, and loads the test class through the MIDlet's own class loader,
 * so that the test sees the running game's classes and resources. The emulator's class rewriting
 * drops annotations, so the test methods are found on the class as the build loaded it, and run
 * in name order.
 */
public class Phone extends BlockJUnit4ClassRunner {
    private static ClassLoader midletLoader;
    private static Class<?> declared;

    public Phone(Class<?> testClass) throws Exception {
        super(load(testClass));
    }

    private static synchronized Class<?> load(Class<?> testClass) throws Exception {
        declared = testClass;
        if (midletLoader == null) {
            String path = System.getProperty("phone.classpath", "target/classes" + File.pathSeparator + "target/test-classes");
            Headless.main(new String[] {"--rms", "memory", "--appclasspath", path, "--device", "device/device.xml", "MainMidlet"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return midletLoader.loadClass(testClass.getName());
    }

    protected List<FrameworkMethod> computeTestMethods() {
        List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
        try {
            for (FrameworkMethod m : new TestClass(declared).getAnnotatedMethods(Test.class)) {
                methods.add(new FrameworkMethod(getTestClass().getJavaClass().getMethod(m.getName())));
            }
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        Collections.sort(methods, new Comparator<FrameworkMethod>() {
            public int compare(FrameworkMethod a, FrameworkMethod b) { return a.getName().compareTo(b.getName()); }
        });
        return methods;
    }
}
