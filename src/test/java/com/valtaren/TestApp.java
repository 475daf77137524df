/*
 * Shared harness for the tests: it lazily builds one root Spring context from
 * applicationContext.xml plus a child MVC context, and offers helpers that drive the program from
 * outside. Every helper goes through root(), so the first call from any test starts everything
 * once and later calls reuse the same static context and MockMvc. Rows and outgoing messages
 * appear asynchronously, so the waiting helpers poll a condition every 100 ms for up to 15
 * seconds. End users are driven by HTTP posts to a local simulator and read back through its inbox
 * endpoint. Agents log in through the controller and then hold a real WebSocket whose JSON text
 * frames are queued for the test to take.
 */
package com.valtaren;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valtaren.customer.service.CustomerChannelService;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;
import stubs.StandIns;

/**
 * The one program of the test JVM: the stand-ins, the root context (which binds the WebSocket port
 * and logs the IM client in) and the MVC context as its child. Plus the ways a user meets it: an
 * agent's WebSocket, an end user through the platform's simulator.
 */
public final class TestApp {
    /**
     * Account id that every simulated user message is addressed to; the tests check that replies
     * come from it.
     */
    public static final String ROBOT_UID = "10000";
    /**
     * One JDK HttpClient used by all request helpers and by every Agent's WebSocket builder.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Both statics are set only inside root() under the class lock; mvc stays null until root()
     * has run.
     */
    private static ClassPathXmlApplicationContext root;
    private static MockMvc mvc;

    private TestApp() {
    }

    /**
     * synchronized so that two callers arriving together build the contexts once; after that the
     * null check makes every call a plain return.
     */
    public static synchronized ClassPathXmlApplicationContext root() {
        if (root == null) {
            // Runs before the root context is created, so whatever StandIns starts is already
            // running when the root beans initialise.
            StandIns.startAll();
            root = new ClassPathXmlApplicationContext("applicationContext.xml");
            // The MVC context is a child of root, so its controllers can be injected with root's
            // services while its own beans stay invisible to root.
            XmlWebApplicationContext web = new XmlWebApplicationContext();
            web.setParent(root);
            // A web application context needs a servlet context, and no container runs here, so a
            // mock one is supplied.
            web.setServletContext(new MockServletContext());
            web.setConfigLocation("classpath:spring-mvc.xml");
            // refresh reads the parent, servlet context and config location, so it must come after
            // all three are set.
            web.refresh();
            mvc = MockMvcBuilders.webAppContextSetup(web).build();
        }
        return root;
    }

    public static MockMvc mvc() {
        // Called only for its side effect; without it the static mvc field could still be null.
        root();
        return mvc;
    }

    /**
     * Looks only in the root context, so beans defined solely in spring-mvc.xml are not found
     * here.
     */
    public static <T> T bean(Class<T> type) {
        return root().getBean(type);
    }

    public static JdbcTemplate db() {
        return bean(JdbcTemplate.class);
    }

    /**
     * Checks the condition, then every 100 ms, and fails with AssertionError once about 15 s have
     * passed; a condition already true returns at once. The supplier runs again on each check, so
     * it should be cheap to call repeatedly.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(100);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns the checked exception into an unchecked one so that callers, including
            // lambdas, need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The rows of the query, once there are at least n (the write queue stores them a little later). */
    public static List<Map<String, Object>> rows(int n, String sql, Object... args) {
        // The query runs on every poll and once more for the result, so the list can hold more
        // than n rows if more arrived in between; rows(3, ...) returns at least three.
        await(n + " rows of " + sql, () -> db().queryForList(sql, args).size() >= n);
        return db().queryForList(sql, args);
    }

    /** Stores a file on the platform's file service under that fid. */
    public static void uploadToPlatform(String fid, byte[] bytes) {
        try {
            // Only the fid is URL-encoded; the file name is fixed. Any status other than 200 fails
            // with the response body.
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8090/file/upload?fid=" + enc(fid) + "&name=a.jpg"))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) {
                throw new AssertionError("file/upload: " + r.body());
            }
        } catch (Exception e) {
            // AssertionError is an Error, not an Exception, so the status failure above passes
            // through unwrapped; only I/O and interrupt failures are wrapped here.
            throw new IllegalStateException(e);
        }
    }

    public static String get(String url) {
        try {
            // Returns the body whatever the status code, unlike the two POST helpers.
            return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String enc(String text) {
        // Form-style encoding of UTF-8 text, in which a space becomes '+'.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** An end user sends to the robot account through the platform's simulator. */
    public static void userSends(String uid, String type, String content, String ext) {
        // Builds the contexts first, so the program is running before the simulator delivers
        // anything to it.
        root();
        // uid, content and ext are encoded, while type and the robot id go in as given; a null ext
        // leaves the parameter out entirely instead of sending it empty.
        String form = "from=" + enc(uid) + "&to=" + ROBOT_UID + "&type=" + type + "&content=" + enc(content)
                + (ext == null ? "" : "&ext=" + enc(ext));
        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8090/sim/send"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) {
                throw new AssertionError("sim/send: " + r.body());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the robot account sent that user, oldest first. */
    public static JSONArray inbox(String uid) {
        // Fetched fresh on every call with nothing cached, so a poll sees messages as they arrive.
        return JSONArray.parseArray(get("http://127.0.0.1:8090/sim/inbox?uid=" + enc(uid)));
    }

    /** Waits until the user's inbox holds more than {@code known} messages and returns the next one. */
    public static JSONObject nextInbox(String uid, int known) {
        // known is the number of messages already seen and also the index returned: with known 0
        // it waits for one message and returns the first. This relies on the inbox keeping
        // oldest-first order.
        await("message " + (known + 1) + " for " + uid, () -> inbox(uid).size() > known);
        return inbox(uid).getJSONObject(known);
    }

    /** GET /customer/login through the controller; the JSONP wrapper is taken off. */
    public static JSONObject login(String phone, String password) {
        try {
            String body = mvc().perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders
                    .get("/customer/login").param("phone_number", phone).param("password", password).param("json_callback", "cb"))
                    .andReturn().getResponse().getContentAsString();
            // With json_callback=cb the body is cb(...), so substring(3, length - 1) strips "cb("
            // and the closing parenthesis; the 3 must match the callback name's length plus one.
            return JSONObject.parseObject(body.substring(3, body.length() - 1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An agent's page: a real WebSocket to the program, with the frames it received. */
    public static final class Agent implements WebSocket.Listener {
        public final String customerId;
        /**
         * onText fills this on the WebSocket's thread and next drains it on the test thread; the
         * blocking queue passes frames between the two.
         */
        public final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        /**
         * Assigned by connect once the handshake completes.
         */
        public WebSocket socket;
        /**
         * Collects the pieces of one text message that arrives over several onText calls until the
         * last piece.
         */
        private final StringBuilder part = new StringBuilder();

        private Agent(String customerId) {
            this.customerId = customerId;
        }

        /** Logs in through /customer/login and opens the WebSocket with the token. */
        public static Agent connect(String phone, String password) {
            // The login response supplies the customer id, group id and token, which the handshake
            // carries as one JSON object in the data query parameter.
            JSONObject login = login(phone, password);
            Agent agent = new Agent(login.getString("customer_id"));
            JSONObject data = new JSONObject();
            data.put("customer_id", login.getString("customer_id"));
            data.put("group_id", login.getLong("group_id"));
            data.put("token", login.getString("token"));
            // The agent is its own listener, so frames start queuing as soon as the socket opens;
            // join blocks until the handshake completes or the 5-second connect timeout fails it.
            agent.socket = HTTP.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(5))
                    .buildAsync(URI.create("ws://127.0.0.1:8081/websocket?data=" + enc(data.toJSONString())), agent).join();
            // the page may see the handshake before the server has registered the agent
            await("agent " + agent.customerId + " registered",
                    () -> bean(CustomerChannelService.class).getCustomerById(agent.customerId) != null);
            return agent;
        }

        public void send(JSONObject frame) {
            // join waits for the send to complete, so consecutive sends leave in call order.
            socket.sendText(frame.toJSONString(), true).join();
        }

        public void send(String type) {
            JSONObject frame = new JSONObject();
            frame.put("type", type);
            send(frame);
        }

        /** The next frame of that type; frames of other types before it are dropped. */
        public JSONObject next(String type) {
            try {
                long end = System.currentTimeMillis() + 15000;
                // Each poll waits only for the time left before the single 15-second deadline, and
                // a null means time ran out. Frames of other types are removed and lost: after
                // next("message"), an entercs frame that came before it can no longer be found.
                for (JSONObject f; (f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                    if (type.equals(f.getString("type"))) {
                        return f;
                    }
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            throw new AssertionError("no " + type + " frame for agent " + customerId);
        }

        /** Leaves for good: off_line, then the socket closes. */
        public void leave() {
            // The off_line frame is fully sent before abort drops the connection, which closes
            // without a close handshake.
            send("off_line");
            socket.abort();
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                String text = part.toString();
                // Cleared after copying, so the builder is empty for the next message.
                part.setLength(0);
                // Only text starting with a brace is parsed as a frame; any other text message is
                // dropped.
                if (text.startsWith("{")) {
                    frames.add(JSONObject.parseObject(text));
                }
            }
            // The JDK WebSocket delivers one more message per request, so without this call no
            // further frames would arrive.
            ws.request(1);
            return CompletableFuture.completedFuture(null);
        }
    }
}
