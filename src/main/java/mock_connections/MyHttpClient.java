package mock_connections;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client Utils uses for its backend calls, built with the caller's timeouts.
 */
public class MyHttpClient extends DefaultHttpClient {

	public MyHttpClient(HttpParams params) {
		super(params);
	}
}
