// Plain stand-in for the Bedrock-to-Java bridge, a whole proxy that is not rebuilt here: while open it only holds the Bedrock UDP port.
package bedrockbridge;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class BedrockLanBridge {
    private volatile DatagramSocket socket;

    /**
     * Opens the Bedrock port for the Java server at javaAddress; throws when the port is taken.
     */
    public synchronized void start(int bedrockPort, String javaAddress) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), bedrockPort));
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public boolean isRunning() {
        return socket != null;
    }

    public int port() {
        return socket.getLocalPort();
    }
}
