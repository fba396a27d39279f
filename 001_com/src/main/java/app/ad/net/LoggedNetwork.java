/*
 * Supplies HttpClientBase with a logger that forwards to the app Logger and with the NetworkState
 * given at construction.
 */
package app.ad.net;

import app.util.Logger;

import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpLogger;
import com.torbedor.net.NetworkState;

public class LoggedNetwork extends HttpClientBase {
	private NetworkState network;
	
	public LoggedNetwork(NetworkState network){
		super(network);
		this.network = network;
	}
	
	@Override
	protected HttpLogger createLogger() {
		return new HttpLogger(){
			@Override
			public void error(String tag, String text) {
				Logger.debug(tag,text);
			}

			@Override
			public void info(String tag, String text) {
				Logger.info(tag,text);
			}
		};
	}
	
	@Override
	protected NetworkState createNetworkState(){
		return this.network;
	}
}
