/*
 * Keeps one TCP connection to a chat server, with one thread that sends and one that receives.
 * connectServer first calls exit to stop any earlier threads, then opens a new blocking
 * SocketChannel, switches it to non-blocking and registers it with a new Selector for reads. It
 * then starts RecvWorker and ClientSend. putMessage queues outgoing messages, and ClientSend wraps
 * each body in a six-byte header and writes it. RecvWorker passes readable data to DataReader,
 * which rebuilds frames across reads and hands each parsed Weimi packet to ResponseProcessor. Both
 * threads share the volatile closeExit flag, and a failed read or write marks ManagerCenter as
 * disconnected.
 */
package com.valtaren.wchat.util;

import com.valtaren.wchat.handler.ResponseProcessor;
import com.valtaren.wchat.message.NoticeType;
import com.valtaren.wchat.message.NotifyCenter;
import com.valtaren.wchat.message.SendBackMessage;
import com.valtaren.wchat.message.WChatException;
import com.valtaren.wchat.message.WeimiNotice;
import com.valtaren.wchat.protocol.Weimi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class HttpUtil {

    private static final Logger logger = Logger.getLogger(HttpUtil.class);

    /**
     * Holds the current channel, store, uid and connection state used by both worker threads and
     * by the DataReader.
     */
    private final ManagerCenter managerCenter;

    private Thread sendQueueThread = null;
    private Thread recvWorkThread = null;

    /**
     * Volatile because one thread sets it in exit and connectServer while both worker threads read
     * it as their loop condition, including the write retry loop.
     */
    private volatile boolean closeExit = false;
    /**
     * A new selector is opened on each connect, and exit closes it only after the receive thread
     * has joined.
     */
    private Selector selector;

    /**
     * connectServer clears this queue, so messages queued before a reconnect are dropped.
     */
    private LinkedBlockingQueue<MessageEntity> messageQ = new LinkedBlockingQueue<>();

    private static final byte protocolVersion = 0x02;
    private static final byte command = 0x00;
    private static final int versionLength = 1;
    private static final int commandLength = 1;
    private static final int lengthLength = 4;
    /**
     * The header is 6 bytes: version (1) + command (1) + length (4). A 100-byte body becomes a
     * 106-byte frame.
     */
    private static final int headerLength = versionLength + commandLength
            + lengthLength;

    // 数据写入待发送队列
    public void putMessage(MessageEntity msg) throws InterruptedException {
        messageQ.put(msg);
    }

    // 退出发送和接收线程,并关闭连接
    public void exit() {
        // The flag is set first so that the threads woken by interrupt and wakeup see it and leave
        // their loops.
        closeExit = true;
        if (sendQueueThread != null) {
            try {
                // The interrupt breaks ClientSend out of take(), or out of the sleep in sendData.
                // The thread then checks closeExit again and ends.
                sendQueueThread.interrupt();
                sendQueueThread.join();
            } catch (InterruptedException e) {
                logger.debug("stop send thread", e);
            }
        }

        if (recvWorkThread != null) {
            try {
                // wakeup makes a blocked select return 0, so RecvWorker loops, sees closeExit and
                // stops. The selector is closed only after join, so the worker never uses a closed
                // selector.
                selector.wakeup();
                recvWorkThread.join();
                selector.close();
            } catch (Exception e) {
                logger.error("stop recv thread", e);
            }
        }

        // The socket is closed last, after both threads have stopped.
        SocketChannel channel = managerCenter.getChannel();
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {
                logger.debug("close socket", e);
            }
        }

    }

    HttpUtil(ManagerCenter managerCenter) {
        this.managerCenter = managerCenter;
    }

    /**
     * Returns true only after both threads are started. On any exception it closes the new channel
     * and returns false.
     */
    boolean connectServer(InetSocketAddress address) {
        logger.debug("connect server:" + address.toString());

        // 1.退出发送线程,选择器。
        this.exit();
        messageQ.clear();

        // 保证选择器,发送线程已经退出
        managerCenter.setAuthHeader(true);
        SocketChannel socketChannel = null;
        // closeExit is reset only after exit has joined the old threads. Resetting it earlier
        // could let those threads keep running.
        closeExit = false;
        logger.debug("start socket connect");

        try {
            socketChannel = SocketChannel.open();
            // The channel is still blocking here, so connect waits until the connection is set up
            // or throws.
            if (!socketChannel.connect(address)) {
                logger.error("socket connect error");
                return false;
            }
            // 阻塞模式,等待连接成功
            socketChannel.finishConnect();
            // 非阻塞模式
            socketChannel.configureBlocking(false);
            logger.debug("socket channel connected id="
                    + socketChannel.hashCode());
            managerCenter.setChannel(socketChannel);

            // 注册读取key
            selector = Selector.open();
            // The DataReader is attached to the key so RecvWorker can get it back. A new reader
            // per connection means leftover partial-frame bytes never carry over to a new socket.
            socketChannel.register(selector, SelectionKey.OP_READ,
                    new DataReader(managerCenter));
            recvWorkThread = new Thread(new RecvWorker());
            recvWorkThread.start();
            sendQueueThread = new Thread(new ClientSend());
            sendQueueThread.start();
            return true;
        } catch (Exception e) {
            logger.debug("failed to connect " + e.getMessage());
            if (socketChannel != null) {
                try {
                    socketChannel.close();
                } catch (IOException e1) {
                }
            }
        }
        return false;
    }

    class ClientSend implements Runnable {
        @Override
        public void run() {
            logger.debug("sender start!");
            // The loop also ends once the channel is closed, for example after sendData closes it
            // on a write failure.
            while (!closeExit && managerCenter.getChannel().isOpen()) {
                MessageEntity message = null;
                try {
                    // take blocks until a message arrives. The interrupt from exit lands here.
                    message = messageQ.take();
                } catch (InterruptedException e) {
                    // 被中断,继续检查退出标识。
                    continue;
                }
                sendMessage(managerCenter.getChannel(), message);
            }
            logger.info("sender exit");
        }

        /**
         * For a 20-byte body this builds a 26-byte buffer: 0x02, 0x00, the int 20 (big-endian by
         * ByteBuffer default), then the body. flip leaves position 0 and limit 26.
         */
        private boolean sendMessage(SocketChannel socketChannel,
                MessageEntity messageEntity) {

            WChatStore wChatStore = managerCenter.getWChatStore();

            byte[] body = messageEntity.getHttpEntity();
            ByteBuffer bb = ByteBuffer.allocate(body.length + headerLength);
            bb.put(protocolVersion);
            bb.put(command);
            bb.putInt(body.length);
            bb.put(body);
            bb.flip();

            logger.debug(managerCenter.getUid() + " will send:" + bb.limit());
            sendData(managerCenter, messageEntity.getMsgId(), socketChannel,
                    wChatStore, bb);
            return true;
        }

        /**
         * Loops until the whole frame is written or closeExit is set. When a write sends 0 bytes
         * it backs off 10 ms × tryNum, and tryNum grows on every pass, so a third pass that writes
         * nothing sleeps 30 ms. An interrupt during the sleep returns at once with no notices.
         */
        private void sendData(ManagerCenter managerCenter, List<String> msgIds,
                SocketChannel socketChannel, WChatStore wChatStore,
                ByteBuffer bb) {

            int send = 0;
            int remainder = bb.limit();
            int tryNum = 1;
            long startTime = System.currentTimeMillis();
            logger.debug("try to send date len=" + remainder);
            while (!closeExit && remainder > 0) {
                try {
                    send = socketChannel.write(bb);
                } catch (Exception e) {
                    // On a write error the channel is closed and the connection marked down.
                    // remainder stays above 0, so no completion notice is sent.
                    logger.error(socketChannel + " send failed, close the socket", e);
                    try {
                        socketChannel.close();
                    } catch (IOException e1) {
                    }
                    managerCenter.setConnected(false);
                    break;
                }
                if (send == 0) {
                    try {
                        Thread.sleep(10 * tryNum);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                remainder = remainder - send;
                // write may send only part of the buffer. With limit 100 and 40 bytes sent,
                // remainder is 60 and position becomes 40.
                bb.position(bb.limit() - remainder);
                logger.debug("has send:" + send + ";reminder:" + remainder + ";try time:" + tryNum);
                tryNum++;
            }
            // Each id is mapped through wChatStore before a sendfinished notice goes out for it;
            // a frame not written whole gets none.
            if (remainder == 0 && msgIds != null && msgIds.size() != 0) {
                for (String msgId : msgIds) {
                    // The id is replaced by the store's mapping, and that mapped id becomes both
                    // the tag and the notice id.
                    msgId = wChatStore.getMsgId(msgId);
                    SendBackMessage sendBackMessage = new SendBackMessage();
                    sendBackMessage.withtag = msgId;
                    sendBackMessage.sendbacktime = 0;
                    sendBackMessage.serverMsgId = null;
                    WeimiNotice notice = new WeimiNotice(NoticeType.sendfinished,
                            sendBackMessage, msgId);
                    // Notices go into the static NotifyCenter channel, which is shared across
                    // connections.
                    NotifyCenter.clientNotifyChannel.add(notice);
                }
                logger.debug("notify completed MsgId=" + msgIds);
            }
            logger.debug("send date cost=" + (System.currentTimeMillis() - startTime));

        }
    }

    /**
     * Holds one connection's receive buffer plus any leftover bytes of an incomplete frame between
     * reads.
     */
    static class DataReader {
        private int readBufSize = 64 * 1024;

        private ByteBuffer lastDataBuffer = null;
        private ResponseProcessor responseProcessor;

        private ManagerCenter manager;

        /**
         * This 64 KB buffer is reused on every read. A frame larger than it is rebuilt across
         * several reads through lastDataBuffer.
         */
        ByteBuffer receiveByteBuffer = ByteBuffer.allocate(readBufSize);

        public DataReader(ManagerCenter managerCenter) {
            responseProcessor = new ResponseProcessor(managerCenter,
                    managerCenter.getWChatStore());
            manager = managerCenter;
        }

        public String getName() {
            return manager.getUid();
        }

        // 接收数据并解码,读取失败返回false
        public boolean dealResult(SocketChannel socketChannel) {
            int readBytes = 0;
            try {
                // Clearing is safe because all earlier bytes were either decoded or copied into
                // lastDataBuffer.
                receiveByteBuffer.clear();
                if ((readBytes = socketChannel.read(receiveByteBuffer)) > 0) {
                    receiveByteBuffer.flip();
                    this.decode(receiveByteBuffer);
                } else {
                    logger.info("socket channel read ret=" + readBytes);
                }
            } catch (Exception e) {
                logger.error("decode ", e);
                readBytes = -1;
            }

            if (readBytes == -1) {
                logger.error(manager.getUid() + " socket channel read error");
                manager.setConnected(false);
                return false;
            }
            return true;
        }

        /**
         * Example: with 4 leftover bytes and a 30-byte read, the merged buffer holds 34 bytes.
         * Taking a 26-byte frame leaves 8. If that header declares 10 body bytes, decodeBuffer
         * returns false and the 8 bytes are kept for the next read.
         */
        private void decode(ByteBuffer dataBuffer) throws WChatException {

            if (lastDataBuffer != null) {
                dataBuffer = mergeBuffer(lastDataBuffer, dataBuffer);
                lastDataBuffer = null;
            }

            while (true) {
                int oldPosition = dataBuffer.position();
                boolean result = decodeBuffer(dataBuffer);
                if (result && dataBuffer.hasRemaining()) {
                    // This guards against an endless loop in case a decode reports success without
                    // consuming any bytes.
                    if (dataBuffer.position() == oldPosition) {
                        throw new WChatException("数据解析移位错误", 613);
                    }
                } else {
                    break;
                }
            }

            if (dataBuffer.hasRemaining()) {
                // The bytes are copied because receiveByteBuffer is cleared and overwritten by the
                // next read.
                lastDataBuffer = copyBuffer(dataBuffer);
            }
        }

        /**
         * Consumes what remains of both buffers. The result has position 0 and a limit equal to
         * the sum of the two.
         */
        private ByteBuffer mergeBuffer(ByteBuffer buffer1, ByteBuffer buffer2) {
            ByteBuffer newBuffer = ByteBuffer.allocate(buffer1.remaining()
                    + buffer2.remaining());
            newBuffer.put(buffer1);
            newBuffer.put(buffer2);
            newBuffer.flip();
            return newBuffer;
        }

        public ByteBuffer copyBuffer(ByteBuffer dataBuffer) {
            ByteBuffer newBuffer = ByteBuffer.allocate(dataBuffer.remaining());
            newBuffer.put(dataBuffer);
            newBuffer.flip();
            return newBuffer;
        }

        /**
         * Returns false without consuming anything when the header or body is not all there yet.
         * Returns true once it has consumed a whole frame, even if parsing fails. Throws on a
         * wrong version or a length of 10485760 or more.
         */
        private boolean decodeBuffer(ByteBuffer buffer) throws WChatException {

            int position = buffer.position();
            int length = buffer.remaining();

            // 头部不够，等待读取。
            if (length < headerLength) {
                return false;
            }

            int version = buffer.get();
            // The command byte is skipped and not checked.
            buffer.get();
            int contentLength = buffer.getInt();

            // 版本错误，读取长度错误。
            if (version != protocolVersion || contentLength >= 10 * 1024 * 1024) {
                throw new WChatException("数据解析位置错乱", 613);
            }

            // 长度足够则解析，否则等待读取。
            if (length >= headerLength + contentLength) {

                try {
                    byte[] contentArray = new byte[contentLength];
                    buffer.get(contentArray);

                    // 解析protobuf。
                    Weimi.WeimiPacket meyouPacket = Weimi.WeimiPacket.parseFrom(contentArray);

                    // 数据回调。
                    responseProcessor.process(meyouPacket);
                } catch (Exception e) {
                    logger.error("parse error", e);
                    // 解析失败，继续读下个数据段。
                }
                return true;
            } else {
                // The position is rewound to the frame start so the header is read again once more
                // bytes arrive.
                buffer.position(position);
                return false;
            }
        }

    }

    class RecvWorker implements Runnable {
        @Override
        public void run() {
            logger.info("receiver start!");
            SelectionKey key = null;
            while (!closeExit) {
                try {
                    // 最多阻塞10秒。
                    int cntReady = selector.select(10 * 1000);
                    if (cntReady == 0) {
                        continue;
                    }

                    Set<SelectionKey> readyKeys = selector.selectedKeys();
                    Iterator<SelectionKey> i = readyKeys.iterator();
                    while (i.hasNext()) {
                        key = i.next();
                        DataReader dr = (DataReader) key.attachment();
                        // The key is removed from the selected set by hand. Otherwise it would
                        // stay there and be handled again after the next select.
                        i.remove();

                        if (key.isReadable()) {
                            // 接收数据
                            SocketChannel socketChannel = (SocketChannel) key
                                    .channel();
                            if (dr.dealResult(socketChannel)) {
                                key.interestOps(SelectionKey.OP_READ);
                            } else {
                                logger.error(dr.getName()
                                        + " receive error, close the socket");
                                // On a read failure the key is cancelled and the channel closed.
                                // ClientSend then sees the closed channel and stops, while this
                                // loop keeps running until closeExit is set.
                                key.cancel();

                                // 连接异常
                                managerCenter.setConnected(false);

                                // 链接关闭
                                socketChannel.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as one from a closed selector, ends the receive thread.
                    logger.info("connect close", e);
                    break;
                }
            }
            logger.info("receiver exit");
        }

    }

}
