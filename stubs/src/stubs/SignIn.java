// Stands in for the agents' sign-in API (bid.api.url): GET /login?phone_number=&password= checked
// against the agents in stubs/data/agents.json.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.apache.log4j.Logger;

public class SignIn {

    private static final Logger log = Logger.getLogger(SignIn.class);

    public static void start() throws Exception {
        JSONArray agents = JSON.parseArray(Files.readString(StandIns.data("agents.json")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8092), 0);
        server.createContext("/login", ex -> {
            Map<String, String> q = StandIns.query(ex);
            JSONObject answer = new JSONObject();
            answer.put("status", 0);
            answer.put("msg", "wrong phone number or password");
            for (int i = 0; i < agents.size(); i++) {
                JSONObject agent = agents.getJSONObject(i);
                if (agent.getString("phone").equals(q.get("phone_number")) && agent.getString("password").equals(q.get("password"))) {
                    JSONObject data = new JSONObject();
                    data.put("customer_id", agent.getString("customer_id"));
                    data.put("nickname", agent.getString("nickname"));
                    data.put("group_id", agent.getLong("group_id"));
                    answer.clear();
                    answer.put("status", 1);
                    answer.put("data", data);
                }
            }
            log.info("login " + q.get("phone_number") + " -> status " + answer.get("status"));
            StandIns.reply(ex, 200, answer.toJSONString());
        });
        server.start();
        log.info("sign-in stand-in on 127.0.0.1:8092, " + agents.size() + " agents");
    }
}
