/*
 * Builds the pipeline of each accepted connection, running inbound data through an HTTP codec,
 * then an aggregator and a chunked-write handler, and last a WebSocketServerHandler. The one
 * ContextService given to the constructor goes to every handler this initializer creates.
 */
package com.valtaren.customer.bootstrap;

import com.valtaren.customer.service.ContextService;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.stream.ChunkedWriteHandler;

/**
 * Pipeline of each agent connection: HTTP codec and aggregator for the handshake, then a handler
 * of its own (the handler keeps the channel's handshaker).
 */
public class WebSocketServerInitializer extends ChannelInitializer<SocketChannel> {

    private ContextService contextService;

    public WebSocketServerInitializer(ContextService contextService) {
        this.contextService = contextService;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new HttpServerCodec());
        // Joins a request's parts into one full message of at most 65536 content bytes, so the
        // handler after it gets the handshake whole; it must sit after the codec that produces
        // those parts.
        pipeline.addLast(new HttpObjectAggregator(65536));
        pipeline.addLast(new ChunkedWriteHandler());
        // A new handler for each channel, since one instance keeps that channel's handshaker and
        // can't be shared between connections.
        pipeline.addLast(new WebSocketServerHandler(contextService));
    }
}
