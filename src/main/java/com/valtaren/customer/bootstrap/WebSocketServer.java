/*
 * Starts a Netty WebSocket server on the port set by the netty.websocket.port property, and shuts
 * it down when the Spring container destroys the bean. start must run before stop, because stop
 * uses the event loop groups that start creates. Each accepted connection gets its pipeline from
 * WebSocketServerInitializer, which receives the shared ContextService.
 */
package com.valtaren.customer.bootstrap;

import com.valtaren.customer.service.ContextService;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("webSocketServer")
public class WebSocketServer {

    private static Logger LOGGER = Logger.getLogger(WebSocketServer.class);

    @Autowired
	private ContextService contextService;

    @Value("${netty.websocket.port}")
    private int port;

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    private ChannelFuture serverChannelFuture;

    // 自定义的init方法
    public void start() throws Exception {
        LOGGER.info(String.format("InitMethod : start websocket server, port %s", port));
        // One boss thread accepts connections, and the worker group uses Netty's default thread
        // count for channel I/O.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new WebSocketServerInitializer(contextService));
        // sync blocks until the port is bound, so a bind failure is thrown out of start.
        serverChannelFuture = b.bind(port).sync();

    }

    // 自定义destroy方法
    @PreDestroy
    public void stop() throws Exception {
        LOGGER.info("destroy websocket server");
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
