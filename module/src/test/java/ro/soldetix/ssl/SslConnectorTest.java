package ro.soldetix.ssl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

import ro.soldetix.TestKeys;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.algorithm.KeyAlgorithm;
import ro.soldetix.tls.exception.ProtocolException;

import static org.junit.Assert.*;

/**
 * Job 6: the certificate chain of a TLS server, as "import from server" fetches it.
 */
public class SslConnectorTest {

    @Test
    public void serverChainIsFetchedOverTls() throws Exception {
        KeyPair keyPair = TestKeys.keyPair(KeyAlgorithm.Algorithm.RSA);
        X509Certificate cert = TestKeys.selfSigned(keyPair, "CN=localhost,O=Test");
        KeyStore serverStore = KeyStoreUtils.createKeyStore(null, KeyStoreType.JKS);
        KeyStoreTool.importPrivateKey(keyPair.getPrivate(), cert, serverStore, "server", "pw", true);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, "pw".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread serverThread = new Thread() {
            public void run() {
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    socket.startHandshake();
                    socket.getInputStream().read();
                    socket.close();
                } catch (Exception ignored) {
                    // the client closes the connection after the handshake
                }
            }
        };
        serverThread.start();
        try {
            SslConnector connector = new SslConnector("127.0.0.1", server.getLocalPort(), SslConnector.Protocol.TLS);
            Certificate[] chain = connector.performHandshake(10000);
            connector.disconnect();
            assertArrayEquals(new Certificate[] {cert}, chain);
        } finally {
            server.close();
            serverThread.join(10000);
        }
    }

    @Test(expected = ProtocolException.class)
    public void refusedConnectionIsReported() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        new SslConnector("127.0.0.1", port, SslConnector.Protocol.TLS).performHandshake(1000);
    }
}
