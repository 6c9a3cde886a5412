package app.ble.smart;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The EZVSP link on a card service in this process: a service that is replaced or dropped loses the link's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class KdcServiceConnectionTest {

    // A service whose binder is local; it keeps each callback registered on it.
    private static Binder service(List<Object> callbacks) {
        Binder binder = new Binder();
        binder.attachInterface((EzVSPService) Proxy.newProxyInstance(EzVSPService.class.getClassLoader(),
                new Class<?>[]{EzVSPService.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("register")) {
                        callbacks.add(args[args.length - 1]);
                    }
                    return method.getName().equals("asBinder") ? binder : method.getReturnType() == boolean.class ? false : null;
                }), "pelvatia.kdc.sdk.IEzVSPService");
        return binder;
    }

    @Test
    public void theOldServiceNoLongerHasTheCallback() {
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        KdcServiceConnection link = new KdcServiceConnection(null, null, true);
        link.setService("KDC", service(first));
        link.setService("KDC", service(second));
        assertNull(first.get(first.size() - 1));
        assertSame(second.get(0), first.get(0));

        link.setService(null, null);
        assertNull(second.get(second.size() - 1));
        link.release();
    }
}
