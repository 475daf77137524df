/*
 * Serves each client connection of the WebSocket server. The first HTTP GET is validated, its data
 * parameter is parsed into a login map, and customer_id, group_id and the encrypted token are
 * checked against one another before the handshake is answered. Once the handshake has been
 * written, the connection becomes a CustomerSession, its online status is saved and heartbeat
 * tracking begins, all through ContextService. Later frames are dispatched by type: close ends the
 * handshake, ping is answered, pong feeds the heartbeat, and text goes to the message notice
 * handler keyed by the channel's long id.
 */
package com.valtaren.customer.bootstrap;

import com.alibaba.fastjson.JSONObject;
import com.valtaren.constant.Constants;
import com.valtaren.constant.CustomerConstant;
import com.valtaren.customer.domain.CustomerInfo;
import com.valtaren.customer.domain.CustomerSession;
import com.valtaren.customer.service.ContextService;
import com.valtaren.customer.utils.RequestParamUtil;
import com.valtaren.customer.utils.TokenEncrypter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.CharsetUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WebSocketServerHandler extends SimpleChannelInboundHandler<Object> {

    private static Logger LOGGER = Logger.getLogger(WebSocketServerHandler.class);

    /**
     * Set by handleHttpRequest and read when a close frame arrives, so closing relies on a
     * handshake having been made through this same handler instance.
     */
    private WebSocketServerHandshaker handShaker;

    private ContextService contextService;

    public WebSocketServerHandler(ContextService contextService) {
        this.contextService = contextService;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof FullHttpRequest) {
            handleHttpRequest(ctx, (FullHttpRequest) msg);
        } else if (msg instanceof WebSocketFrame) {
            handleWebSocketFrame(ctx, (WebSocketFrame) msg);
        }
    }

    private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest req) {
        // checkHttpRequest has already sent the error response when it returns false, so this path
        // only logs and returns.
        boolean bCheck = checkHttpRequest(ctx, req);
        if (!bCheck) {
            LOGGER.warn(String.format("invalid http request of client %s, request_uri %s", ctx.channel().remoteAddress(), req.uri()));
            return;
        }

        // parse parameters
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(req.uri());
        Map<String, List<String>> parameters = queryStringDecoder.parameters();

        // 解析websocket传参
        Map<String, Object> requestMap = RequestParamUtil.processRequest(parameters.get(Constants.HTTP_REQUEST_STRING).get(0));
        // The data parameter is known to exist because checkHttpRequest rejected requests without
        // it, and only its first value is parsed. A null or empty result is answered with 400.
        if (requestMap == null || requestMap.isEmpty()) {
            LOGGER.warn("empty request map, uri %s" + req.uri() + ", data=" + parameters.get(Constants.HTTP_REQUEST_STRING).get(0));
            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
            return;
        }

        // parameter
        String customerId = (String) requestMap.get(Constants.CUSTOMER_ID);
        // Blank covers null, empty and whitespace-only ids, and all of them are answered with 400.
        if (StringUtils.isBlank(customerId)) {
            LOGGER.warn(String.format("login customer_id is not valid , customer_id: %s", customerId));
            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
            return;
        }

        // A missing group_id becomes INVALID_GROUP_ID (0) and so fails the next check. A present
        // value must already be a Long in the map, and only values of 1 or more pass.
        Long groupId = requestMap.get(Constants.GROUP_ID) == null ? CustomerConstant.INVALID_GROUP_ID : (Long) requestMap.get(Constants.GROUP_ID);
        if (groupId <= CustomerConstant.INVALID_GROUP_ID) {
            LOGGER.warn(String.format("login group_id is not valid, customer_id %s, group_id %s", customerId, groupId));
            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
            return;
        }

        // the token must be the one issued to this customer of this group
        CustomerInfo tokenInfo = parseCustomerInfo((String) requestMap.get(Constants.TOKEN));
        // parseCustomerInfo returns null for a blank, undecryptable or unparsable token, and that
        // is treated like a mismatch: 401 rather than 400.
        if (tokenInfo == null || !customerId.equals(tokenInfo.getCustomerId()) || !groupId.equals(tokenInfo.getGroupId())) {
            LOGGER.warn(String.format("login token is not valid, customer_id %s, group_id %s", customerId, groupId));
            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED));
            return;
        }

        // handshake factory
        WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(getWebSocketLocation(req),
                null, true);
        // The factory is built with no subprotocols and with extensions allowed. newHandshaker
        // returns null when the request's WebSocket version is not supported, and the next branch
        // answers that case.
        handShaker = wsFactory.newHandshaker(req);

        // new and hand shake
        if (handShaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
        } else {
            ChannelFuture channelFuture = handShaker.handshake(ctx.channel(), req);
            // the handshake is written asynchronously: register the session once it has been sent
            channelFuture.addListener((ChannelFutureListener) future -> {
                // If the write fails, nothing is registered, so the channel has no session, online
                // status or heartbeat.
                if (future.isSuccess()) {
                    // 存放当前会话
                    CustomerSession session = buildSession(requestMap, ctx.channel());
                    // The session is stored before heartbeat tracking starts. The heartbeat is
                    // added by customer id, while pong replies are later reported by the channel's
                    // long id.
                    contextService.getCustomerChannelService().addCustomerChannel(session);
                    // 业务员心跳检测添加
                    contextService.getCustHeartProcessService().addCustHeart(session.getCustomerId());
                    ctx.channel().writeAndFlush("");
                    LOGGER.info(String.format("WebSocket hand shake success, client %s, customer_id %s, group_id %s",
                            ctx.channel().remoteAddress(), customerId, groupId));
                }
            });
        }

    }

    /**
     * Returns null instead of throwing for a blank token or for any decrypt or JSON failure, so
     * the caller has a single rejection path.
     */
    private CustomerInfo parseCustomerInfo(String token) {
        if (StringUtils.isBlank(token)) {
            return null;
        }
        try {
            return JSONObject.parseObject(TokenEncrypter.decryptAes(token), CustomerInfo.class);
        } catch (Exception e) {
            LOGGER.warn(String.format("decrypt login token failed, e:%s", e));
            return null;
        }
    }

    private String getWebSocketLocation(FullHttpRequest req) {
        String location = req.headers().get(HttpHeaderNames.HOST) + Constants.WEBSOCKET_PATH;
        return "ws://" + location;
    }


    /**
     * Runs the checks in order and stops at the first failure, which it has already answered. A
     * decode failure gets 400, a method other than GET gets 403, the root or favicon path gets
     * 404, and a URI without the data query parameter gets 404. Returns true only when all checks
     * pass.
     */
    private boolean checkHttpRequest(ChannelHandlerContext ctx, FullHttpRequest req) {
        // broken record request
        if (!req.decoderResult().isSuccess()) {
            LOGGER.warn(String.format("decode http request failed, decode_result %s, client %s",
                    req.method(), ctx.channel().remoteAddress()));
            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
            return false;
        }

        // support get method only
        if (req.method() != HttpMethod.GET) {
            LOGGER.warn(String.format("unsupported http method %s of client %s, only support GET method.",
                    req.method(), ctx.channel().remoteAddress()));
            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
            return false;
        }

        if (("/favicon.ico").equals(req.uri()) || ("/").equals(req.uri())) {
            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
            return false;
        }

        // check required parameters
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(req.uri());
        Map<String, List<String>> parameters = queryStringDecoder.parameters();
        if (parameters.size() == 0 || !parameters.containsKey(Constants.HTTP_REQUEST_STRING)) {
            LOGGER.warn(String.format("miss required parameter, client %s, request %s",
                    ctx.channel().remoteAddress(), req.uri()));
            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
            return false;
        }
        return true;
    }

    /**
     * SimpleChannelInboundHandler releases the frame after channelRead0 returns, which is why the
     * close and ping paths call retain on what they hand onward.
     */
    private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
        if (frame instanceof CloseWebSocketFrame) {
            LOGGER.info(String.format("client close, channel %s", ctx.channel().remoteAddress()));
            handShaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
            return;
        }

        if (frame instanceof PingWebSocketFrame) {
            // The pong is written without a flush; channelReadComplete flushes it once the current
            // read batch ends.
            ctx.channel().write(new PongWebSocketFrame(frame.content().retain()));
            return;
        }

        if (frame instanceof PongWebSocketFrame) {
            // A pong counts as a successful heartbeat reply for this channel's long id.
            contextService.getCustHeartProcessService().processCustPongSuc(ctx.channel().id().asLongText());
            return;
        }

        // Any other non-text frame, such as a binary one, throws. Netty routes that exception to
        // exceptionCaught, which closes the connection.
        if (!(frame instanceof TextWebSocketFrame)) {
            throw new UnsupportedOperationException(
                    String.format("%s frame types not supported", frame.getClass().getName()));
        }

        // Errors while converting a text message are only logged, so the connection stays open.
        try {
            // text frame
            contextService.getCustMsgNoticeHandler().custMsgConvert(ctx.channel().id().asLongText(), frame);
        } catch (Exception e) {
            LOGGER.error(String.format("handle web socket frame failed, channel:%s ,e:%s", ctx.channel().id(), e));
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.error(String.format("caught exception on channel %s, close the channel", ctx.channel().remoteAddress()), cause);
        ctx.close();
    }


    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Sends everything queued with write during this read, including pong replies.
        ctx.flush();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Only logs; nothing about the session or heartbeat is removed here.
        LOGGER.info(String.format("channelInactive ,then remove channel : %s", ctx.channel().id().asLongText()));
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        Channel incoming = ctx.channel();
        LOGGER.info(String.format("client %s connect to web socket server", incoming.remoteAddress()));
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info(String.format("handlerRemoved ,then remove channel : %s", ctx.channel().id().asLongText()));
    }

    /**
     * For any status other than 200, the status text (for 400, "400 Bad Request") is written as
     * the body and Content-Length is set to its byte count. The connection is closed after the
     * write whenever the request is not keep-alive or the status is not 200, so every rejection
     * drops the connection.
     */
    private void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req, FullHttpResponse res) {
        // Generate an error page if response getStatus code is not OK (200).
        if (res.status().code() != 200) {
            ByteBuf buf = Unpooled.copiedBuffer(res.status().toString(), CharsetUtil.UTF_8);
            res.content().writeBytes(buf);
            // writeBytes has copied the bytes into the response body, so the temporary buffer is
            // released here to avoid leaking it.
            buf.release();
            HttpUtil.setContentLength(res, res.content().readableBytes());
        }
        // Send the response and close the connection if necessary.
        ChannelFuture f = ctx.channel().writeAndFlush(res);
        if (!HttpUtil.isKeepAlive(req) || res.status().code() != 200) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Copies the customer id, group id and token from the login map, attaches the channel, starts
     * the connected-user count at 0 and marks the session ON_LINE. It then passes the customer id,
     * that status, the channel's long id and DEFAULT_DURATION (0) to saveOnline. The token is
     * decrypted a second time to attach CustomerInfo; if that fails, only the stack trace is
     * printed and the session is returned without it.
     */
    private CustomerSession buildSession(Map<String, Object> requestMap, Channel channel) {
        CustomerSession session = new CustomerSession();
        session.setCustomerId((String) requestMap.get(Constants.CUSTOMER_ID));
        session.setGroupId((Long) requestMap.get(Constants.GROUP_ID));
        session.setChannel(channel);
        session.setConnectUserCount(CustomerConstant.DEFAULT_CUST_CONNECT_USER_COUNT);
        session.setToken((String) requestMap.get(Constants.TOKEN));
        session.setStatus(CustomerSession.CustStatus.ON_LINE.getStatus());
        // 存储业务员登录状态(登录上线)
        contextService.getMessageService().saveOnline(session.getCustomerId(), String.valueOf(session.getStatus()), session.getChannel().id().asLongText(), CustomerConstant.DEFAULT_DURATION);
        try {
            String descToken = TokenEncrypter.decryptAes(session.getToken());
            CustomerInfo customerInfo = JSONObject.parseObject(descToken, CustomerInfo.class);
            session.setCustomerInfo(customerInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return session;
    }
}
