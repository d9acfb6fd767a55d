/*
 * A single-method interface that RequestTask calls with its stored type, request and params.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Receives the result of a request; RequestTask calls it.
 */
public interface Callback {
    void onResponse(int requestType, String response, Hashtable extra);
}
