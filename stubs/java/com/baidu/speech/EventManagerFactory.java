// Stand-in for the Baidu speech SDK (speech recognition is a device and a cloud service that
// this build cannot have). A recogniser hands its listeners the events that asr.start, asr.stop
// and asr.cancel bring; the words it recognises are the ones the host gives to hear().
package com.baidu.speech;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventManagerFactory {

    private static String heard;

    private EventManagerFactory() {
    }

    /** The host's part: the words that the next recognition picks up, as a microphone would. */
    public static void hear(String words) {
        heard = words;
    }

    public static EventManager create(Context context, String name) {
        return new Recogniser();
    }

    private static final class Recogniser implements EventManager {
        private final List<EventListener> listeners = new ArrayList<>();
        private boolean listening;

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            switch (name) {
                case "asr.start":
                    listening = true;
                    emit("asr.ready", "{}");
                    if (heard != null) {
                        emit("asr.begin", "{}");
                        emit("asr.partial", result("partial_result"));
                    }
                    break;
                case "asr.stop":
                    if (!listening) return;
                    listening = false;
                    if (heard != null) {
                        emit("asr.end", "{}");
                        emit("asr.partial", result("final_result"));
                    }
                    emit("asr.finish", "{\"error\":" + (heard == null ? 7 : 0) + "}");
                    emit("asr.exit", "{}");
                    heard = null;
                    break;
                case "asr.cancel":
                    listening = false;
                    emit("asr.cancel", "{}");
                    emit("asr.exit", "{}");
                    break;
                default:
                    break;
            }
        }

        private String result(String type) {
            try {
                return new JSONObject()
                        .put("results_recognition", new JSONArray().put(heard))
                        .put("result_type", type)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void emit(String name, String params) {
            for (EventListener listener : new ArrayList<>(listeners)) {
                listener.onEvent(name, params, null, 0, 0);
            }
        }
    }
}
