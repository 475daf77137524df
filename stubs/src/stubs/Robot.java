// Stands in for the robot (chatbot) API (robot.api.url): a small FAQ robot from
// stubs/data/robot.json that welcomes, answers questions by keyword or by id, and answers images.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Robot {

    private static final Logger log = Logger.getLogger(Robot.class);

    private static JSONObject faq;

    public static void start() throws Exception {
        faq = JSON.parseObject(Files.readString(StandIns.data("robot.json")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8091), 0);
        server.createContext("/robot/welcome", ex -> {
            Map<String, String> q = StandIns.query(ex);
            JSONObject welcome = new JSONObject();
            welcome.put("id", faq.getString("id"));
            welcome.put("content", text(faq.getString("welcome").replace("{name}", q.getOrDefault("name", ""))));
            answer(ex, "welcome", welcome, null);
        });
        server.createContext("/robot/reply", ex -> {
            if (known(ex)) {
                JSONObject best = match(StandIns.query(ex).getOrDefault("question", ""));
                answer(ex, "reply", best == null ? fallback() : text(best.getString("answer")), best);
            }
        });
        server.createContext("/robot/answer", ex -> {
            if (known(ex)) {
                JSONObject question = byId(StandIns.query(ex).get("question_id"));
                answer(ex, "answer", question == null ? fallback() : text(question.getString("answer")), question);
            }
        });
        server.createContext("/robot/image_reply", ex -> {
            if (known(ex)) {
                answer(ex, "reply", text(faq.getString("image_reply")), null);
            }
        });
        server.start();
        log.info("robot stand-in on 127.0.0.1:8091, robot " + faq.getString("id"));
    }

    private static boolean known(HttpExchange ex) throws IOException {
        if (faq.getString("id").equals(StandIns.query(ex).get("robot_id"))) {
            return true;
        }
        StandIns.reply(ex, 404, "{\"error\":\"unknown robot_id\"}");
        return false;
    }

    /** The question whose keywords found in the text are longest in all; null when none is found. */
    private static JSONObject match(String text) {
        String lower = text.toLowerCase();
        JSONObject best = null;
        int bestScore = 0;
        for (JSONObject question : questions()) {
            int score = 0;
            for (String keyword : question.getJSONArray("keywords").toJavaList(String.class)) {
                if (lower.contains(keyword.toLowerCase())) {
                    score += keyword.length();
                }
            }
            if (score > bestScore) {
                best = question;
                bestScore = score;
            }
        }
        return best;
    }

    private static JSONObject byId(String id) {
        for (JSONObject question : questions()) {
            if (question.getString("id").equals(id)) {
                return question;
            }
        }
        return null;
    }

    private static String fallback() {
        StringBuilder sb = new StringBuilder(faq.getString("fallback"));
        int n = 1;
        for (JSONObject question : questions()) {
            sb.append('\n').append(n++).append(". ").append(question.getString("title"));
        }
        return text(sb.toString());
    }

    private static List<JSONObject> questions() {
        return faq.getJSONArray("questions").toJavaList(JSONObject.class);
    }

    private static String text(String content) {
        JSONObject msg = new JSONObject();
        msg.put("type", "text");
        msg.put("content", content);
        return msg.toJSONString();
    }

    /** Sends {key: value, "robot": the robot's profile with the questions it suggests besides the one answered}. */
    private static void answer(HttpExchange ex, String key, Object value, JSONObject answered) throws IOException {
        JSONArray suggest = new JSONArray();
        for (JSONObject question : questions()) {
            if (!question.equals(answered)) {
                JSONObject s = new JSONObject();
                s.put("id", question.getString("id"));
                s.put("title", question.getString("title"));
                suggest.add(s);
            }
        }
        JSONObject robot = new JSONObject();
        robot.put("uid", faq.getString("id"));
        robot.put("name", faq.getString("name"));
        robot.put("pic", faq.getString("pic"));
        robot.put("questions", suggest);
        JSONObject body = new JSONObject();
        body.put(key, value);
        body.put("robot", robot.toJSONString());
        log.info(ex.getRequestURI() + " -> " + value);
        StandIns.reply(ex, 200, body.toJSONString());
    }
}
