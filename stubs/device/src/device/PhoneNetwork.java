// The phone's network: routes the app's requests to the backend stand-in. A Robolectric shadow of
// Volley's HurlStack (registered in src/test/resources/robolectric.properties): when the system
// property backend.url is set, read at each request, a request's scheme, host and port go there,
// keeping its path and query.
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = HurlStack.class, isInAndroidSdk = false)
public class PhoneNetwork {
    @RealObject private HurlStack stack;

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return reflector(HurlStackReflector.class, stack).createConnection(toBackend(url));
    }

    /** The URL with its scheme, host and port taken from backend.url, keeping path and query. */
    static URL toBackend(URL url) throws IOException {
        String backend = System.getProperty("backend.url");
        if (backend == null || backend.isEmpty()) {
            return url;
        }
        URL base = new URL(backend);
        return new URL(base.getProtocol(), base.getHost(), base.getPort(), url.getFile());
    }

    @ForType(HurlStack.class)
    interface HurlStackReflector {
        @Direct
        HttpURLConnection createConnection(URL url) throws IOException;
    }
}
