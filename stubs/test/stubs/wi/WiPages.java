// Stand-in for the WI (web-interface) server: the portal page and the verify-code picture it serves.
// See WiStandIn for the server itself.
package stubs.wi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * What the WI stand-in serves besides JSON: the browser-mode (BS) portal page and the verify-code
 * picture. The page logs in and opens desktops through the same REST paths the native client uses
 * and hands its token to the client's JavaScript bridge ({@code window.mobileclient}), as a WI
 * portal does; it also defines the functions the client calls into the page
 * ({@code loginVmInVmList}, {@code vmLoginCallBack}, {@code common.refreshSession}).
 */
final class WiPages {
    private WiPages() {
    }

    /** The portal page, loaded by impl/wi/bs/WIActivity from the server address itself. */
    static String portalPage() {
        return "<!DOCTYPE html>\n"
                + "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">\n"
                + "<title>WI stand-in portal</title></head>\n"
                + "<body>\n"
                + "<h1>WI stand-in</h1>\n"
                + "<form id=\"login\">\n"
                + "<input id=\"user\" placeholder=\"User name\">\n"
                + "<input id=\"pwd\" type=\"password\" placeholder=\"Password\">\n"
                + "<input id=\"domain\" placeholder=\"Domain\">\n"
                + "<button type=\"submit\">Log in</button>\n"
                + "</form>\n"
                + "<p id=\"msg\"></p>\n"
                + "<ul id=\"desktops\"></ul>\n"
                + "<script>\n"
                + "var token = null, user = '', pwd = '', domain = '';\n"
                + "function $(id) { return document.getElementById(id); }\n"
                + "function show(text) { $('msg').textContent = text; }\n"
                + "function post(path, body, done) {\n"
                + "  var x = new XMLHttpRequest();\n"
                + "  x.open('POST', path);\n"
                + "  x.setRequestHeader('Content-Type', 'application/json');\n"
                + "  x.onload = function () { done(x.status == 200 ? JSON.parse(x.responseText) : {resultCode: -1}); };\n"
                + "  x.onerror = function () { done({resultCode: -1}); };\n"
                + "  x.send(JSON.stringify(body));\n"
                + "}\n"
                + "function giveToken() {\n"
                + "  if (window.mobileclient) mobileclient.setRestToken(location.origin, token, domain || 'undefined');\n"
                + "}\n"
                + "$('login').onsubmit = function (e) {\n"
                + "  e.preventDefault();\n"
                + "  user = $('user').value; pwd = $('pwd').value; domain = $('domain').value;\n"
                + "  var body = {username: user, password: pwd};\n"
                + "  if (domain) body.domain = domain;\n"
                + "  post('/services/api/auth/login', body, function (r) {\n"
                + "    if (r.resultCode != 0) { show('Error ' + r.resultCode); return; }\n"
                + "    token = r.tokenId; show('');\n"
                + "    giveToken();\n"
                + "    listDesktops();\n"
                + "  });\n"
                + "};\n"
                + "function listDesktops() {\n"
                + "  post('/services/api/desktop/getVmList', {tokenId: token}, function (r) {\n"
                + "    var ul = $('desktops'); ul.innerHTML = '';\n"
                + "    (r.vms || []).forEach(function (vm) {\n"
                + "      var li = document.createElement('li'), b = document.createElement('button');\n"
                + "      b.textContent = vm.name + ' (' + vm.state + ')';\n"
                + "      b.onclick = function () { loginVmInVmList(vm.sid); };\n"
                + "      li.appendChild(b); ul.appendChild(li);\n"
                + "    });\n"
                + "  });\n"
                + "}\n"
                + "function loginVmInVmList(sid) {\n"
                + "  var info = {userName: user, password: btoa(unescape(encodeURIComponent(pwd)))};\n"
                + "  post('/services/api/desktop/loginVm', {tokenId: token, id: sid, userInfo: info}, function (r) {\n"
                + "    if (r.resultCode != 0) { show('Error ' + r.resultCode); return; }\n"
                + "    var gw = r.linkType == 'gw', hp = ((gw ? r.gwIp : r.address) || '').split(':');\n"
                + "    location.href = 'hwcloud://localhost/useGw=' + (r.linkType == 'direct' ? 0 : 1)\n"
                + "      + '&loginTicket=' + r.loginTicket + '&clientAuth=' + r.clientAuth\n"
                + "      + (gw ? '&gwIp=' + hp[0] + '&gwPort=' + hp[1] : '&vmIp=' + hp[0] + '&vmPort=' + hp[1])\n"
                + "      + '&addressTicket=' + r.addressTicket + '&sessionType=' + r.sessionType + '&gwIps=' + r.gwIps\n"
                + "      + '&vmName=' + r.vmName + (r.agentVersion ? '&agentVersion=' + r.agentVersion : '');\n"
                + "  });\n"
                + "}\n"
                + "function vmLoginCallBack(code) { show('Connect error ' + code); }\n"
                + "var common = {refreshSession: function () {\n"
                + "  if (!token) return;\n"
                + "  post('/services/api/auth/updateToken', {oldTokenId: token}, function (r) {\n"
                + "    if (r.newTokenId) { token = r.newTokenId; giveToken(); }\n"
                + "  });\n"
                + "}};\n"
                + "</script>\n"
                + "</body></html>\n";
    }

    /** The page /pages/logout.do answers with. */
    static String logoutPage(boolean endedSession) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Logged out</title></head>\n"
                + "<body><p>" + (endedSession ? "Logged out." : "No session.") + "</p>"
                + "<p><a href=\"/\">Log in again</a></p></body></html>\n";
    }

    // 5x7 digits, one int per row, the high bit of 5 on the left.
    private static final int[][] DIGITS = {
            {0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E},
            {0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E},
            {0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F},
            {0x1E, 0x01, 0x01, 0x0E, 0x01, 0x01, 0x1E},
            {0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02},
            {0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E},
            {0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E},
            {0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08},
            {0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E},
            {0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C},
    };

    private static final int SCALE = 4;
    private static final int MARGIN = 8;

    /** A greyscale PNG showing the digits of {@code code}, dark on light. */
    static byte[] verifyCodePng(String code) {
        int cell = 6 * SCALE;
        int width = 2 * MARGIN + code.length() * cell;
        int height = 2 * MARGIN + 7 * SCALE;
        byte[] raw = new byte[height * (width + 1)];
        for (int y = 0; y < height; y++) {
            int row = y * (width + 1);
            raw[row] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[row + 1 + x] = (byte) 0xF0;
            }
        }
        for (int i = 0; i < code.length(); i++) {
            int[] glyph = DIGITS[code.charAt(i) - '0'];
            for (int gy = 0; gy < 7; gy++) {
                for (int gx = 0; gx < 5; gx++) {
                    if ((glyph[gy] & (0x10 >> gx)) == 0) {
                        continue;
                    }
                    for (int dy = 0; dy < SCALE; dy++) {
                        for (int dx = 0; dx < SCALE; dx++) {
                            int x = MARGIN + i * cell + gx * SCALE + dx;
                            int y = MARGIN + gy * SCALE + dy;
                            raw[y * (width + 1) + 1 + x] = (byte) 0x20;
                        }
                    }
                }
            }
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(8); // bit depth
        header.write(0); // colour type: greyscale
        header.write(0); // compression
        header.write(0); // filter
        header.write(0); // interlace
        chunk(png, "IHDR", header.toByteArray());
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            data.write(buffer, 0, n);
        }
        deflater.end();
        chunk(png, "IDAT", data.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, body.length);
        out.write(typeBytes, 0, 4);
        out.write(body, 0, body.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
