/*
 * Runs SslSocketClient against a one-client server thread on the loopback address, over TLS and
 * over a plain socket. A CA key pair made in the constructor issues each server certificate, and
 * the client trusts that CA. serve writes whatever the test queues to the accepted socket. The
 * client's listener pushes each message into received, and pausedAndResumed checks that delivery
 * stops while the client is paused and resumes afterwards.
 */
package ro.soldetix.ssl;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import ro.soldetix.cm.TestPki;
import ro.soldetix.security.algorithm.KeyAlgorithm;
import ro.soldetix.tls.util.StatusListener;

import static org.junit.Assert.*;

/**
 * The TLS client: connecting to a server that the trusted CA certified, reading, pausing and
 * resuming, on plain and SSL connections to 127.0.0.1.
 */
public class SslSocketClientTest {

    /**
     * Filled by the client's listener thread and polled by the test with timeouts, hence a
     * blocking queue.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own CA.
     */
    private final KeyPair caPair;
    private final X509Certificate caCert;

    public SslSocketClientTest() throws Exception {
        caPair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        // Self-signed: the CA pair both names the subject and signs, and the CA flag is set in
        // basic constraints.
        caCert = certificate(caPair, "CN=Test CA", caPair, true);
    }

    @Test
    public void sslConnectionToTheCertifiedHostReadsWaitsWhilePausedAndAnotherHostIsRefused() throws Exception {
        // The subject CN matches the "localhost" host name the client connects to.
        ServerSocket server = sslServer("CN=localhost");
        SslSocketClient client = client(server);
        try {
            // The server thread must be accepting and handshaking before connect, which waits for
            // the handshake to complete.
            BlockingQueue<String> outgoing = serve(server);
            // connect() passes no timeout and still reports the completed handshake
            assertTrue(client.connect());
            pausedAndResumed(client, outgoing);
        } finally {
            client.disconnect();
            server.close();
        }

        // The certificate comes from the same trusted CA but names another host, so only the host
        // check can make the handshake fail.
        server = sslServer("CN=other.example");
        client = client(server);
        // The queue is ignored; the thread is still needed to accept the connection and run the
        // server side of the handshake.
        serve(server);
        try {
            client.connect();
            fail("a certificate for another host was accepted");
        } catch (SSLHandshakeException expected) {
        } finally {
            client.disconnect();
            server.close();
        }
    }

    @Test
    public void plainConnectionReadsAgainAfterAPause() throws Exception {
        // Port 0 lets the system pick a free port, which client() reads back through getLocalPort.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        SslSocketClient client = client(server);
        try {
            BlockingQueue<String> outgoing = serve(server);
            assertTrue(client.connectPlain(0));
            pausedAndResumed(client, outgoing);
        } finally {
            client.disconnect();
            server.close();
        }
    }

    /**
     * "two" is queued only after "one" has arrived, so the two writes are read separately and
     * arrive in order.
     */
    private void pausedAndResumed(SslSocketClient client, BlockingQueue<String> outgoing) throws Exception {
        outgoing.add("one");
        assertEquals("one", received.poll(5, TimeUnit.SECONDS));
        client.setPaused(true);
        outgoing.add("two");
        // The 1.5 s silence only shows that nothing was delivered during that window; the 5 s poll
        // after resuming shows the held message still arrives.
        assertNull(received.poll(1500, TimeUnit.MILLISECONDS));
        client.setPaused(false);
        assertEquals("two", received.poll(5, TimeUnit.SECONDS));
    }

    private SslSocketClient client(ServerSocket server) throws Exception {
        // The client trusts only the test CA certificate and connects to the port the server
        // bound.
        SslSocketClient client = new SslSocketClient("localhost", server.getLocalPort(), caCert, SslSocketClient.ProtocolType.TLS,
                null, null, null, new ConnectionStatus(true), SslSocketClient.Encoding.UTF8);
        // Only messages matter to these tests; I/O errors and warnings are deliberately dropped.
        client.setListener(new StatusListener() {
            @Override
            public void onMessage(String message) {
                received.add(message);
            }

            @Override
            public void onIoError(IOException ex) {
            }

            @Override
            public void onWarning(String warn) {
            }
        });
        return client;
    }

    /**
     * Builds a one-day certificate for the subject key, signed with SHA256withRSA by the issuer's
     * private key, so the issuer pair must be RSA. The issuer name is always "CN=Test CA", which
     * matches the CA certificate because the CA is the only issuer used. The basic constraints
     * extension is marked critical.
     */
    private static X509Certificate certificate(KeyPair subject, String dn, KeyPair issuer, boolean ca) throws Exception {
        Date now = new Date();
        // Serials taken from System.nanoTime usually differ between certificates built in one run.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(System.nanoTime()),
                now, new Date(now.getTime() + TestPki.DAY), new X500Name(dn), subject.getPublic());
        builder.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
    }

    /** A server on 127.0.0.1 whose certificate the test CA issued to the subject. */
    private ServerSocket sslServer(String subject) throws Exception {
        KeyPair pair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The chain lists the server certificate first, then the CA. The entry password "x" must
        // match the one given to the KeyManagerFactory below.
        store.setKeyEntry("server", pair.getPrivate(), "x".toCharArray(), new Certificate[] {certificate(pair, subject, caPair, false), caCert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "x".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // The server only presents its key; the null arguments leave trust managers and randomness
        // at their defaults.
        context.init(keyManagers.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    /** Accepts one client and writes to it what the test adds to the returned queue. */
    private static BlockingQueue<String> serve(final ServerSocket server) {
        final BlockingQueue<String> outgoing = new LinkedBlockingQueue<String>();
        Thread thread = new Thread(() -> {
            // Exactly one client is accepted; a second connection would go unanswered.
            try (Socket socket = server.accept()) {
                // Without an explicit handshake, the SSL socket would start its handshake only on
                // the first write. That write waits on take(), so a client waiting in connect
                // would hang.
                if (socket instanceof SSLSocket) {
                    ((SSLSocket) socket).startHandshake();
                }
                OutputStream out = socket.getOutputStream();
                // The loop ends only through an exception, such as the socket closing, and that
                // exception is swallowed.
                while (true) {
                    out.write(outgoing.take().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (Exception ended) {
            }
        });
        // A daemon thread blocked in take() does not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
        return outgoing;
    }
}
