// Stands in for the notify server: a Thrift Notify server that logs each call and keeps it in
// RECEIVED for a look.
package stubs;

import com.valtaren.notify.service.rpc.Notify;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

public class NotifyServer {

    private static final Logger log = Logger.getLogger(NotifyServer.class);

    /** One call: method "send" with touid and data, or "sendSimple" with text. */
    public record Call(String method, String touid, String text, byte[] data) {
    }

    public static final List<Call> RECEIVED = new CopyOnWriteArrayList<>();

    public static void start() throws Exception {
        Notify.Iface handler = new Notify.Iface() {
            @Override
            public void send(String touid, ByteBuffer noticebb) {
                byte[] data = new byte[noticebb.remaining()];
                noticebb.duplicate().get(data);
                log.info("send to " + touid + ": " + data.length + " bytes, " + new String(data, StandardCharsets.UTF_8));
                RECEIVED.add(new Call("send", touid, null, data));
            }

            @Override
            public void sendSimple(String text) {
                log.info("sendSimple: " + text);
                RECEIVED.add(new Call("sendSimple", null, text, null));
            }
        };
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 9091));
        TThreadPoolServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(new Notify.Processor<>(handler)));
        Thread thread = new Thread(server::serve, "notify-stand-in");
        thread.setDaemon(true);
        thread.start();
        log.info("notify stand-in on 127.0.0.1:9091");
    }
}
