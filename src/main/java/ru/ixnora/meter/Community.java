package ru.ixnora.meter;

import org.json.JSONObject;

/**
 * Takes the page's "v14:public-" commands from Gate and sends results that arrive later back to
 * the page as window.receivePublic(name, value).
 */
final class Community {
    private Community() {
    }

    static void send(Gate gate, String name, String value) {
        // Both strings are quoted, so neither can break out of the call expression.
        String script = "window.receivePublic && window.receivePublic(" + JSONObject.quote(name)
                + "," + JSONObject.quote(value) + ")";
        gate.activity.runOnUiThread(() -> gate.web.evaluateJavascript(script, null));
    }

    static String command(Gate gate, String name, String value) {
        try {
            if (name.equals("torch")) {
                // One torch per Gate, so leave() on pause and destroy reaches the one in use.
                if (gate.torch == null) gate.torch = new MeterTorch(gate);
                return gate.torch.command(value);
            }
            if (name.equals("actpdf19")) {
                ActPdf19.send(gate, value);
                return "ok";
            }
            if (name.matches("hartiya-[0-9a-f]{24}")) return HartiyaMo.start(gate, name, value);
            return Platform18.command(gate, name, value);
        } catch (Exception ignored) {
            return "error";
        }
    }
}
