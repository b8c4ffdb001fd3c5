/*
 * P2PListener gets the application context, so its broadcasts don't depend on the lifetime of any
 * screen.
 */
package object.gwell.global;

import android.app.Application;

import com.p2p.core.P2PHandler;

/**
 * Starts the P2P link with the app, so that the screens' requests are answered.
 */
public class MyApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		P2PHandler.getInstance().p2pInit(new P2PListener(this));
	}
}
