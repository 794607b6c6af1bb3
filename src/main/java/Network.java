import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP client of the outside pay-info and billing server. Its address is the system property
 * "payserver" (for example -Dpayserver=http://127.0.0.1:8765); without it no request is made.
 * Answers are plain text, one key=value per line.
 */
public final class Network {

    /**
     * Asks for the pay details of one game, channel, version, service and request type. Throws on
     * any failure, including a missing setting or a missing number in the answer.
     */
    public static PayInfo requestPayInfo(String game, String channel, String version, String service, String type)
            throws IOException {
        Hashtable answer = get("/payinfo?game=" + game + "&channel=" + channel + "&version=" + version
                + "&service=" + service + "&type=" + type);
        PayInfo info = new PayInfo();
        info.contentCode = (String) answer.get("contentCode");
        info.phoneNumber = (String) answer.get("phoneNumber");
        info.feeScale = Integer.parseInt((String) answer.get("feeScale"));
        info.levelScaleBase = Integer.parseInt((String) answer.get("levelScaleBase"));
        info.feeA = (String) answer.get("feeA");
        info.feeB = (String) answer.get("feeB");
        return info;
    }

    /**
     * Asks the billing server to charge one purchase of fee for a chapter. True only when it
     * answers paid=1; false when it refuses or on any failure.
     */
    public static boolean requestPurchase(String phoneNumber, String contentCode, int fee, int chapter) {
        try {
            return "1".equals(get("/buy?phone=" + phoneNumber + "&content=" + contentCode + "&fee=" + fee
                    + "&chapter=" + chapter).get("paid"));
        } catch (Exception e) {
            return false;
        }
    }

    // GETs path from the server and reads the answer's key=value lines
    private static Hashtable get(String path) throws IOException {
        String server = System.getProperty("payserver");
        if (server == null) {
            throw new IOException("payserver not set");
        }
        HttpConnection conn = (HttpConnection) Connector.open(server + path);
        InputStream in = null;
        try {
            in = conn.openInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                buf.write(b);
            }
            String text = new String(buf.toByteArray(), "UTF-8");
            Hashtable answer = new Hashtable();
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                int eq = line.indexOf('=');
                if (eq > 0) {
                    answer.put(line.substring(0, eq), line.substring(eq + 1));
                }
                start = end + 1;
            }
            return answer;
        } finally {
            if (in != null) {
                in.close();
            }
            conn.close();
        }
    }
}
