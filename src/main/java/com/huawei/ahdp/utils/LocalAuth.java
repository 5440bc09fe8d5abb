/*
 * Collects local-authorization rules from a server policy response and uses them to fetch tokens
 * over HTTP. parse scans the policy groups for those applied to ANDROID with type AUTH-LOCAL-REST.
 * It Base64-decodes each group's rule, reads it as JSON into Content and appends its Rule objects
 * to the shared mRuleList. fetchTokens and the two fetchOneToken methods then find Interface
 * entries in that list, turn each one's request JSON into a Request, check it against a method and
 * path allow-list, send it and return the response body as Base64. parse must run first; otherwise
 * the list is empty and the fetch methods return an empty map or null.
 */
package com.huawei.ahdp.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.ahdp.wi.cs.GetPolicyInfosRsp;
import com.huawei.ahdp.wi.cs.PolicyModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class LocalAuth {
    private static String TAG = "LocalAuth";
    /**
     * Shared by parse and the fetch methods. parse only appends to it, so parsing the same
     * response twice adds each rule again.
     */
    private ArrayList<Rule> mRuleList = new ArrayList<>();
    /**
     * Exact paths that Request.sanityCheck accepts. The comparison is whole-string equality on the
     * parsed path, so "/token/" or "/api/token" fail, while a query string does not affect the
     * match.
     */
    private static final String[] REQ_WHITE_LIST =
            new String[]{"/certificates", "/fingerprint", "/token"};
    private static final int MAX_CONTENT_LEN = 8192;
    public static final String ID_HEADER = "id_local_auth_header";

    /**
     * Top-level object of a decoded policy rule; parse takes its contents array through getRules.
     */
    public static class Content {
        ArrayList<Rule> contents;

        public void setContents(ArrayList<Rule> contents) {
            this.contents = contents;
        }

        public ArrayList<Rule> getRules() {
            return contents;
        }
    }

    /**
     * One rule: inits say which interfaces to call and under which header key to store each
     * result, and interfaces hold the request definitions that inits refer to by id.
     */
    public static class Rule {
        ArrayList<Init> inits;
        ArrayList<Interface> interfaces;

        public void setInits(ArrayList<Init> inits) {
            this.inits = inits;
        }

        public void setInterfaces(ArrayList<Interface> interfaces) {
            this.interfaces = interfaces;
        }

        public ArrayList<Init> getInits() {
            return inits;
        }

        public ArrayList<Interface> getInterfaces() {
            return interfaces;
        }

        /**
         * Linear search for the first interface whose id equals the given one. Returns null on an
         * empty id, a missing list or no match; with duplicate ids the earlier entry wins.
         */
        public Interface getInterfaceById(String id) {
            if (TextUtils.isEmpty(id) || interfaces == null) {
                return null;
            }
            for (Interface inf : interfaces) {
                if (id.equals(inf.id)) {
                    return inf;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (inits != null) {
                sb.append("inits : [\n");
                for (Init obj : inits) {
                    sb.append("\t").append(obj).append("\n");
                }
                sb.append("]\n");
            }
            if (interfaces != null) {
                sb.append("interfaces : [\n");
                for (Interface obj : interfaces) {
                    sb.append("\t").append(obj).append("\n");
                }
                sb.append("]\n");
            }
            return sb.toString();
        }
    }

    /**
     * Key/value pair used for both the query parameters and the headers of a Request.
     */
    public static class Kv {
        public String key;
        public String value;

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class Request {
        public String method;
        public String url;
        public ArrayList<Kv> params;
        public ArrayList<Kv> headers;
        public String body;

        /**
         * Pairs with an empty key or value are skipped, and a repeated key keeps its last value.
         * The result is a HashMap, so iteration order, and with it the query-parameter order in
         * fetchOneToken, need not follow the list order.
         */
        private Map<String, String> genKeyVal(ArrayList<Kv> src) {
            HashMap<String, String> map = new HashMap<>();
            if (src != null) {
                for (Kv kv : src) {
                    if (!TextUtils.isEmpty(kv.key) && !TextUtils.isEmpty(kv.value)) {
                        map.put(kv.key, kv.value);
                    }
                }
            }
            return map;
        }

        public Map<String, String> genHeaders() {
            return genKeyVal(headers);
        }

        public Map<String, String> genParams() {
            return genKeyVal(params);
        }

        /**
         * Gate run before any network call. It accepts only "GET" or "POST" (case-sensitive) and a
         * URL whose path is exactly one of REQ_WHITE_LIST; scheme, host and port are not examined.
         * Example: a POST to host:port/token?x=1 passes because the path is /token, but "post" or
         * /tokens fails.
         */
        public boolean sanityCheck() {
            if (!"POST".equals(method) && !"GET".equals(method)) {
                com.huawei.ahdp.utils.Log.v(TAG,
                        "Request sanity check: Only POST and GET method supported: " + method);
                return false;
            }
            Uri uri;
            // Uri.parse throws NullPointerException for a null url, which is what a request JSON
            // without a url field produces.
            try {
                uri = Uri.parse(url);
            } catch (NullPointerException e) {
                e.printStackTrace();
                com.huawei.ahdp.utils.Log.v(TAG,
                        "Local Auth: Request sanity check: Failed to parse url: " + url);
                return false;
            }
            // getPath can be null for an opaque URI; no list entry equals null, so such a request
            // is rejected.
            String path = uri.getPath();
            boolean allowTransm = false;
            for (String p : REQ_WHITE_LIST) {
                if (p.equals(path)) {
                    allowTransm = true;
                }
            }
            if (!allowTransm) {
                com.huawei.ahdp.utils.Log.w(TAG, "Requested path not in white list: " + path);
                return false;
            }
            return true;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setParams(ArrayList<Kv> params) {
            this.params = params;
        }

        public void setHeaders(ArrayList<Kv> headers) {
            this.headers = headers;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }

    /**
     * Tells fetchTokens which interface to call and under which header_key to store its token;
     * only the event value "call" triggers a fetch.
     */
    public static class Init {
        public static final String EVENT_CALL = "call";

        public String interface_id;
        public String header_key;
        public String event;

        public void setInterface_id(String interface_id) {
            this.interface_id = interface_id;
        }

        public void setHeader_key(String header_key) {
            this.header_key = header_key;
        }

        public void setEvent(String event) {
            this.event = event;
        }

        @Override
        public String toString() {
            return "{ interface_id: \"" + interface_id + "\"" + ", header_key: \"" + header_key
                    + "\"" + ", event: \"" + event + "\"" + " }";
        }
    }

    /**
     * request holds JSON text that fetchOneToken parses into a Request on every call; response is
     * stored here but not read by this class.
     */
    public static class Interface {
        public String id;
        public String name;
        public String request;
        public String response;

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRequest(String request) {
            this.request = request;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        @Override
        public String toString() {
            return "{ id: \"" + id + "\"" + ", name: \"" + name + "\"" + ", request: \"" + request
                    + "\"" + ", response: \"" + response + "\"" + " }";
        }
    }

    /**
     * Appends the rules of every matching policy group to mRuleList and returns true, even when no
     * group matched. Returns false for a null response, a null group list, or a JSONException
     * while reading a rule. In that last case, groups processed earlier keep their rules and later
     * groups are not read. Any other failure, such as invalid Base64, only skips that group.
     */
    public boolean parse(GetPolicyInfosRsp obj) {
        if (obj == null) {
            com.huawei.ahdp.utils.Log.w(TAG, "Failed to parse policy info: null obj");
            return false;
        }
        ArrayList<PolicyModel> policies = obj.getPolicyGroups();
        if (policies == null) {
            com.huawei.ahdp.utils.Log.w(TAG, "Failed to parse policy info: empty policy");
            return false;
        }

        for (PolicyModel model : policies) {
            String apply = model.getApply();
            String type = model.getType();
            String contentB64 = model.getRule();
            // Groups with an empty field, or that are not both ANDROID and AUTH-LOCAL-REST, are
            // passed over without logging.
            if (!TextUtils.isEmpty(apply) && !TextUtils.isEmpty(type)
                    && !TextUtils.isEmpty(contentB64)) {
                if ("ANDROID".equals(apply) && "AUTH-LOCAL-REST".equals(type)) {
                    com.huawei.ahdp.utils.Log.v(TAG,
                            "Obtain local authorization from server, collect rules: len: "
                                    + contentB64.length());
                    try {
                        // The rule is Base64 of UTF-8 JSON with a top-level contents array, the
                        // layout that the peekReq methods generate.
                        String rule = new String(Base64.decode(contentB64, Base64.DEFAULT),
                                StandardCharsets.UTF_8);
                        Content ruleSpec = JsonHelper.parseObject(rule, Content.class);
                        ArrayList<Rule> rules = ruleSpec.getRules();
                        if (rules != null) {
                            mRuleList.addAll(rules);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        com.huawei.ahdp.utils.Log.w(TAG, "Failed to parse policy info: fetch rules");
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        com.huawei.ahdp.utils.Log
                                .w(TAG, "Failed to decode policy: " + contentB64);
                    }
                    continue;
                }
            }
        }
        return true;
    }

    /**
     * Logs each collected rule at verbose level, wrapped in braces inside one bracketed list.
     */
    public void dumpRules() {
        ArrayList<Rule> ruleList = mRuleList;
        final StringBuilder sb = new StringBuilder();
        if (ruleList != null) {
            sb.append("[\n");
            for (Rule obj : ruleList) {
                sb.append("\t").append("{").append(obj).append("}").append("\n");
            }
            sb.append("]\n");
        }

        com.huawei.ahdp.utils.Log.v(TAG, "DUMP: " + sb);
    }

    /**
     * Performs the single HTTP call that inf describes and returns the body Base64-encoded without
     * line wrapping. Returns null if the request JSON cannot be parsed, the sanity check fails,
     * the URL is malformed, the status is outside 200 to 300, or any exception occurs while
     * connecting or reading. The call blocks for the duration of the network exchange.
     */
    public String fetchOneToken(Interface inf) {
        Request req;
        try {
            req = JsonHelper.parseObject(inf.request, Request.class);
        } catch (JSONException e) {
            e.printStackTrace();
            com.huawei.ahdp.utils.Log.w(TAG, "Fetch token: Failed to parse request");
            return null;
        }

        if (!req.sanityCheck()) {
            return null;
        }

        URL url = null;
        try {
            // req.url is non-null here because sanityCheck rejects a null url. Parameters are
            // appended unencoded for both GET and POST. Example: url ending in /token with
            // username=a and x=b becomes /token?username=a&x=b, in HashMap order.
            StringBuilder sb = new StringBuilder(req.url);
            boolean firstPair = false;
            for (Map.Entry<String, String> e : req.genParams().entrySet()) {
                if (!firstPair) {
                    sb.append("?");
                    firstPair = true;
                } else {
                    sb.append("&");
                }
                sb.append(e.getKey() + "=" + e.getValue());
            }
            url = new URL(sb.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            if ("POST".equals(req.method)) {
                conn.setRequestMethod("POST");
            } else {
                conn.setRequestMethod("GET");
            }

            // Both connect and read timeouts are 20 seconds.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if ("POST".equals(req.method)) {
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
            }

            for (Map.Entry<String, String> entry : req.genHeaders().entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // Set after the rule's headers, so it replaces any Accept-Encoding they carried;
            // asking for identity keeps the body uncompressed before it is read as text.
            conn.setRequestProperty("Accept-Encoding", "identity");

            // A body is written only for POST; a body in a GET rule is ignored. Writing the stream
            // starts the request, so every header must already be set at this point.
            if ("POST".equals(req.method) && !TextUtils.isEmpty(req.body)) {
                OutputStream os = conn.getOutputStream();
                os.write(req.body.getBytes(StandardCharsets.UTF_8));
                try {
                    os.close();
                } catch (IOException e) {
                    com.huawei.ahdp.utils.Log
                            .w(TAG, "Fetch token: Failed to close output stream");
                    e.printStackTrace();
                }
            }

            // Accepts 200 through 300 inclusive; any other status returns null without reading the
            // body.
            int rc = conn.getResponseCode();
            if (rc < 200 || rc > 300) {
                com.huawei.ahdp.utils.Log.w(TAG, "Fetch token: response code: " + rc);
                return null;
            }

            StringBuilder respSb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
                    StandardCharsets.UTF_8));
            String line;
            // readLine strips line terminators, so a newline is appended after each line. A
            // non-empty body therefore always ends in "\n", and CRLF line breaks become LF.
            while ((line = reader.readLine()) != null) {
                respSb.append(line);
                respSb.append("\n");
            }

            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Encodes the whole text including that trailing newline, so a body "abc" is returned
            // as the Base64 of "abc\n".
            String tokenB64 = Base64
                    .encodeToString(respSb.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            if (tokenB64 != null) {
                com.huawei.ahdp.utils.Log.w(TAG, "Obtain token len: " + respSb.length()
                        + ", B64 len: " + tokenB64.length());
            } else {
                com.huawei.ahdp.utils.Log.v(TAG, "Obtain token len: " + respSb.length());
            }
            return tokenB64;
        } catch (Exception e) {
            e.printStackTrace();
            com.huawei.ahdp.utils.Log.w(TAG, "Failed to fetch token: " + e);
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Calls each interface referenced by an init whose event is "call", across all rules, and maps
     * init.header_key to the Base64 token. An init whose interface id is not in the same rule, or
     * whose fetch fails, adds nothing. When two inits share a header_key, the later token replaces
     * the earlier one.
     */
    public HashMap<String, String> fetchTokens() {
        ArrayList<Rule> ruleList = mRuleList;
        HashMap<String, String> tokens = new HashMap<>();
        for (Rule rule : ruleList) {
            ArrayList<Init> initList = rule.inits;
            if (initList == null) {
                continue;
            }
            for (Init init : initList) {
                Interface inf = rule.getInterfaceById(init.interface_id);
                if (inf != null && Init.EVENT_CALL.equals(init.event)) {
                    String token = fetchOneToken(inf);
                    if (token != null) {
                        tokens.put(init.header_key, token);
                    }
                }
            }
        }
        return tokens;
    }

    /**
     * Searches rules in the order parse added them and fetches from the first interface with this
     * id, or returns null if none has it. Inits are not consulted, so any interface can be called
     * this way.
     */
    public String fetchOneToken(String interfaceID) {
        for (Rule rule : mRuleList) {
            Interface inf = rule.getInterfaceById(interfaceID);
            if (inf != null) {
                return fetchOneToken(inf);
            }
        }
        return null;
    }

    /**
     * Sample policy response as JSON text, with one ANDROID / AUTH-LOCAL-REST group. Its rule is
     * Base64 of JSON holding one init that calls a GET token interface and stores the result under
     * Auth-Token-Content.
     */
    public static String peekReq_GET() {
        return "{"
                + "    \"policyGroups\" : [{"
                + "        \"type\" : \"AUTH-LOCAL-REST\","
                + "        \"apply\" : \"ANDROID\","
                + "        \"rule\" : "
                + "\""
                + Base64
                .encodeToString(("{"
                        + "            \"contents\" : [{"
                        + "                \"inits\" : ["
                        + "                    { \"interface_id\" : \"auth-get-auth-token\", \"header_key\" : \"Auth-Token-Content\", \"event\" : \"call\" }"
                        + "                ],"
                        + "                \"interfaces\" : [{"
                        + "                    \"id\" : \"auth-get-auth-token\","
                        + "                    \"name\" : \"Get-Auth-Token\","
                        + "                    \"request\" : {"
                        + "                        \"method\" : \"GET\","
                        + "                        \"params\" : [{"
                        + "                            \"key\" : \"username\","
                        + "                            \"value\" : \"demo_user\""
                        + "                        }],"
                        + "                        \"headers\" : [{"
                        + "                            \"key\" : \"Auth-Login\","
                        + "                            \"value\" : \"Okay\""
                        + "                        }],"
                        + "                        \"url\" : \"http://localhost:8096/token\""
                        + "                    },"
                        + "                    \"response\" : []"
                        + "                }]"
                        + "            }]"
                        + "        }").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\""
                + "    }]"
                + "}";
    }

    /**
     * Same shape as peekReq_GET, but the interface uses POST with a plain-text body, so
     * fetchOneToken would also write that body.
     */
    public static String peekReq_POST() {
        return "{"
                + "    \"policyGroups\" : [{"
                + "        \"type\" : \"AUTH-LOCAL-REST\","
                + "        \"apply\" : \"ANDROID\","
                + "        \"rule\" : "
                + "\""
                + Base64
                .encodeToString(("{"
                        + "            \"contents\" : [{"
                        + "                \"inits\" : ["
                        + "                    { \"interface_id\" : \"auth-get-auth-token\", \"header_key\" : \"Auth-Token-Content\", \"event\" : \"call\" }"
                        + "                ],"
                        + "                \"interfaces\" : [{"
                        + "                    \"id\" : \"auth-get-auth-token\","
                        + "                    \"name\" : \"Get-Auth-Token\","
                        + "                    \"request\" : {"
                        + "                        \"method\" : \"POST\","
                        + "                        \"params\" : [{"
                        + "                            \"key\" : \"username\","
                        + "                            \"value\" : \"demo_user\""
                        + "                        }],"
                        + "                        \"headers\" : [{"
                        + "                            \"key\" : \"Auth-Login\","
                        + "                            \"value\" : \"Okay\""
                        + "                        }],"
                        + "                        \"body\" : \"Hello, world!\","
                        + "                        \"url\" : \"http://localhost:8096/token\""
                        + "                    },"
                        + "                    \"response\" : []"
                        + "                }]"
                        + "            }]"
                        + "        }")
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\""
                + "    }]"
                + "}";
    }

    /**
     * Variant with a fingerprint interface and no inits, so fetchTokens calls nothing for it and
     * only fetchOneToken with its id reaches it. It also carries a result_check key that Interface
     * has no field for.
     */
    public static String peekReq_POST_2() {
        return "{"
                + "    \"policyGroups\" : [{"
                + "        \"type\" : \"AUTH-LOCAL-REST\","
                + "        \"apply\" : \"ANDROID\","
                + "        \"rule\" : "
                + "\""
                + Base64
                .encodeToString(("{"
                        + "            \"contents\" : [{"
                        + "                \"interfaces\":[{"
                        + "                    \"id\":\"auth-get-fingerprint\","
                        + "                    \"name\":\"GetFingerprint\","
                        + "                    \"request\":{"
                        + "                        \"method\":\"POST\","
                        + "                        \"url\":\"http://localhost:17174/fingerprint\","
                        + "                        \"headers\" : [{"
                        + "                            \"key\" : \"Content-Type\","
                        + "                            \"value\" : \"application/json\""
                        + "                        }],"
                        + "                        \"body\":'{\"reqmsg\":\"capture\"}'"
                        + "                    },"
                        + "                    \"result_check\":\"$.nCode=60000\""
                        + "                 }]"
                        + "            }]"
                        + "        }").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\""
                + "    }]"
                + "}";
    }
}
