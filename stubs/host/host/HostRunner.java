// The host's part: Robolectric's runner, with the world outside the app brought up around each run
// of the app (see Host): a new app process before the application is created, then the servers and
// the contacts once it exists; and the system's up navigation (UpNavigation).
package host;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] {UpNavigation.class};
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Class<?> host = sandbox.bootstrappedClass(Host.class);
        host.getMethod("beforeApplication").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        host.getMethod("up").invoke(null);
    }
}
