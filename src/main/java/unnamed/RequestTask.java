/*
 * A TimerTask that, when its Timer fires, passes its stored type, request string and params
 * unchanged to the callback's onResponse. The request text itself becomes the response, so nothing
 * is sent or fetched here.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/**
 * A request run later on a Timer: hands the request back to its callback as the response.
 */
public class RequestTask extends TimerTask {
    public static final int GAME_TYPE = 1;
    private final Callback callback;
    private final int type;
    private final String request;
    private final Hashtable params;

    public RequestTask(final Callback callback, final int type, final String request, final Hashtable params) {
        this.callback = callback;
        this.type = type;
        this.request = request;
        this.params = params;
    }

    public void run() {
        this.callback.onResponse(this.type, this.request, this.params);
    }
}
