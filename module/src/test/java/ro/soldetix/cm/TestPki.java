/*
 * Builds test fixtures the program's own way. Key pairs and self-signed certificates come from the
 * program's helpers, and a per-instance RSA CA signs issued certificates and a CRL through
 * BouncyCastle. serve publishes bytes on a loopback HTTP server, so a certificate's CRL point can
 * be url(server, path). Window calls go through onEdt, and the await methods poll every 50 ms for
 * up to 20 s. field and call reach private members by reflection.
 */
package ro.soldetix.cm;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.openide.NotifyDescriptor;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ro.soldetix.certificates.CertParameters;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.guiutil.RecordingDialogDisplayer;
import ro.soldetix.security.algorithm.KeyAlgorithm;

/**
 * Test data made the way the program makes it: key pairs and self-signed certificates from the
 * core classes, with the BouncyCastle provider registered as the program does at start; a CA that
 * issues certificates pointing at its CRL, the CRL itself, an HTTP server on 127.0.0.1; access to
 * the windows, which the window system wants on the event thread, and to the private members the
 * tests enter the actions through.
 */
public final class TestPki {

    /**
     * 86,400,000 ms. As a long it keeps 365 * DAY (31,536,000,000) in selfSigned from overflowing
     * int.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    static {
        // Registers BouncyCastle at most once per JVM, even when the program or another class
        // already added it. issue and crl ask for it by the name BC.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public final KeyPair caPair;
    public final X509Certificate caCert;

    /**
     * caCert's subject matches the issuer name that issue and crl hard-code, so their output names
     * this CA.
     */
    public TestPki() throws Exception {
        caPair = keyPair(KeyAlgorithm.Algorithm.RSA);
        caCert = selfSigned(caPair, "CN=Test CA,O=Test");
    }

    public static KeyPair keyPair(KeyAlgorithm.Algorithm algorithm) throws Exception {
        // RSA gets 1024-bit keys; every other algorithm gets 512 bits.
        return KeyAlgorithm.generateSecretKey(algorithm, algorithm == KeyAlgorithm.Algorithm.RSA ? 1024 : 512, null, null);
    }

    public static X509Certificate selfSigned(KeyPair keyPair, String dn) throws Exception {
        AlgorithmSpec alg = keyPair.getPublic().getAlgorithm().equals("DSA") ? AlgorithmSpec.SHA1_WITH_DSA : AlgorithmSpec.SHA1_WITH_RSA;
        Date now = new Date();
        // The serial is the current time in milliseconds, so two certificates made in the same
        // millisecond share a serial. Validity runs 365 days from now.
        return CertificateUtils.createSelfSigned(keyPair,
                new CertParameters(CertParameters.CertParamVersion.V3, new X500Name(dn), null, BigInteger.valueOf(now.getTime()), now,
                        new Date(now.getTime() + 365 * DAY)), alg, null);
    }

    /**
     * A certificate of the CA with a DNS subject alternative name and, if crlUrl is not null, a
     * CRL distribution point.
     */
    public X509Certificate issue(String subject, long serial, String crlUrl) throws Exception {
        KeyPair pair = keyPair(KeyAlgorithm.Algorithm.RSA);
        Date now = new Date();
        // Validity runs from one day before now to one day after, so the certificate is valid as
        // soon as it is made.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA,O=Test"), BigInteger.valueOf(serial),
                new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), new X500Name(subject), pair.getPublic());
        // Every issued certificate carries the same non-critical DNS name, leaf.example, whatever
        // its subject.
        builder.addExtension(X509Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "leaf.example")));
        if (crlUrl != null) {
            // The distribution point holds only the URI as its full name, with no reasons and no
            // CRL issuer.
            builder.addExtension(X509Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
                new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null)}));
        }
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build(caPair.getPrivate())));
    }

    /**
     * The CA's CRL, numbered 7, revoking each serial with its reason (CRLReason codes).
     */
    public byte[] crl(long[] serials, int[] reasons) throws Exception {
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test CA,O=Test"), now);
        builder.setNextUpdate(new Date(now.getTime() + DAY));
        // serials and reasons pair by index; a reasons array shorter than serials throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < serials.length; i++) {
            builder.addCRLEntry(BigInteger.valueOf(serials[i]), now, reasons[i]);
        }
        // The number is always 7, so every CRL made here carries the same CRL number.
        builder.addExtension(X509Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(7)));
        return builder.build(new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build(caPair.getPrivate())).getEncoded();
    }

    /**
     * Serves the bytes at every path on 127.0.0.1, on a free port.
     */
    public static HttpServer serve(final byte[] content) throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen port back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every request, whatever its method or path, gets status 200 and the whole
                // content with its exact length.
                exchange.sendResponseHeaders(200, content.length);
                OutputStream body = exchange.getResponseBody();
                body.write(content);
                body.close();
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Selects the file in the chooser on the event thread, which also updates the chooser's list. */
    public static void choose(final JFileChooser chooser, final File file) throws Exception {
        onEdt(new Callable<Void>() {
            @Override
            public Void call() {
                chooser.setSelectedFile(file);
                return null;
            }
        });
    }

    /**
     * Waits up to 20 s until the dialogs shown count that many (they come from background tasks).
     */
    public static List<NotifyDescriptor> awaitDialogs(int count) throws InterruptedException {
        // On timeout the list is returned with fewer than count dialogs instead of an error.
        long end = System.currentTimeMillis() + 20000;
        while (RecordingDialogDisplayer.shown.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return RecordingDialogDisplayer.shown;
    }

    public static <T> T onEdt(final Callable<T> task) throws Exception {
        // invokeAndWait throws an Error when called on the event thread, so the task runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) {
            return task.call();
        }
        // One-element arrays carry the result and the failure out of the anonymous Runnable, whose
        // captured locals must be final.
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = task.call();
                } catch (Exception ex) {
                    // Errors are not caught here; invokeAndWait passes them to the caller wrapped
                    // in InvocationTargetException.
                    failure[0] = ex;
                }
            }
        });
        if (failure[0] != null) {
            // The task's exception is rethrown on the calling thread unwrapped.
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /**
     * The open windows of that type.
     */
    public static <T extends TopComponent> List<T> opened(final Class<T> type) throws Exception {
        return onEdt(new Callable<List<T>>() {
            @Override
            public List<T> call() {
                List<T> found = new ArrayList<T>();
                // The registry is read on the event thread, and windows of subclasses of the type
                // count too.
                for (TopComponent tc : WindowManager.getDefault().getRegistry().getOpened()) {
                    if (type.isInstance(tc)) {
                        found.add(type.cast(tc));
                    }
                }
                return found;
            }
        });
    }

    /**
     * Waits up to 20 s until that many windows of the type are open (they open from background
     * tasks).
     */
    public static <T extends TopComponent> List<T> awaitOpened(Class<T> type, int count) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Takes a fresh snapshot on each poll; after 20 s the current list is returned even if it
        // is short.
        List<T> found = opened(type);
        while (found.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            found = opened(type);
        }
        return found;
    }

    public static void closeAll(final Class<? extends TopComponent> type) throws Exception {
        // The list is taken once before closing, and the result of close, which a window may
        // refuse, is ignored.
        for (final TopComponent tc : opened(type)) {
            onEdt(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return tc.close();
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // Searches only the owner's own class, not its superclasses; a missing name throws
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    public static Object call(Object owner, String name, Object... arguments) throws Exception {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            // Methods match by name and argument count only, so among overloads of equal count the
            // first one reflection lists is invoked. Superclass methods are not searched.
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(owner, arguments);
                } catch (InvocationTargetException e) {
                    // Rethrows the invoked method's own exception, so tests see it directly.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
