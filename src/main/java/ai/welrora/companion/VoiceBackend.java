/*
 * The voice calls of the account API: /session/<sid>/voice/<action> through Api, with failures
 * sorted into the three codes the panel acts on and shown in the chosen language.
 */
package ai.welrora.companion;

import org.json.JSONObject;

final class VoiceBackend {
    static final class Failure extends Exception {
        /**
         * "expired" (401, 403, 404), "network" (no response) or "server" (any other failure).
         */
        final String code;

        Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    private VoiceBackend() {}

    static JSONObject call(String sid, String action, JSONObject body) throws Failure {
        Api.Response response = Api.call("POST", "/session/" + sid + "/voice/" + action, body);
        if (response.ok()) return response.json;
        int status = response.status;
        throw new Failure(status == 401 || status == 403 || status == 404 ? "expired" : status == 0 ? "network" : "server");
    }

    static String message(Preferences prefs, Exception e) {
        String code = e instanceof Failure ? ((Failure) e).code : "";
        if (code.equals("expired")) return prefs.text("帳號連結已失效，請重新配對", "Account link expired · pair again", "アカウント連携が切れました・再ペアリングしてください");
        if (code.equals("network")) return prefs.text("網路連線失敗，請稍後再試", "Network unavailable · try again later", "ネットワークに接続できません・後でもう一度");
        if (code.equals("server")) return prefs.text("語音服務暫時無法使用", "Voice service unavailable right now", "音声サービスは現在利用できません");
        return prefs.text("語音通話發生錯誤", "Something went wrong with the call", "通話でエラーが発生しました");
    }
}
