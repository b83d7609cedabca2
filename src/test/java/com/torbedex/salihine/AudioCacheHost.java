package com.torbedex.salihine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part that Robolectric leaves out, for the tests and the runner: a created
 * AudioCacheService with a bound client, the services it starts, their background work and the
 * broadcasts; and, for downloads, an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheHost
{
	static final String PREFIX = "com.torbedex.salihine.";
	
	AudioCacheService service;
	AudioCacheStore client;
	final List<String> heard = new ArrayList<String>();
	
	HttpServer server;
	// the path and Accept header of each request
	final List<String> requests = new CopyOnWriteArrayList<String>();
	
	// each started service, created once as on a device
	private final Map<String, ServiceController<? extends Service>> started = new HashMap<String, ServiceController<? extends Service>>();
	
	@Before
	public void createService()
	{
		// AsyncTask work runs at once on the calling thread, and onPostExecute waits on the main
		// looper until settle idles it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		client = bind(service);
	}
	
	@SuppressWarnings("unchecked")
	AudioCacheStore bind(AudioCacheService service)
	{
		AudioCacheStore store = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
		store.setListener((fileUri, status) -> heard.add(status + " " + fileUri));
		return store;
	}
	
	@After
	public void stopServer()
	{
		if(server != null) {
			// Stops without waiting for open exchanges, so each test frees its port.
			server.stop(0);
		}
	}
	
	/**
	 * Starts each started service, waits for the background work and delivers the broadcasts,
	 * until all is quiet.
	 */
	void settle()
	{
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		do {
			// Drains every start request, including ones made while earlier ones ran.
			for(Intent intent; (intent = application.getNextStartedService()) != null; ) {
				String name = intent.getComponent().getClassName();
				// A device keeps one instance per service, so the same controller gets every later
				// intent.
				if(!started.containsKey(name)) {
					try {
						started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
					} catch(ClassNotFoundException e) {
						throw new AssertionError(e);
					}
				}
				started.get(name).withIntent(intent).startCommand(0, 1);
			}
			// Each IntentService handles its intents on its own looper, so those loopers are run
			// here.
			for(Looper looper : ShadowLooper.getAllLoopers()) {
				if(looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			// The main looper delivers broadcasts to the service, which may start more services.
			// That is why the loop repeats until nothing is pending.
			mainLooper.idle();
		} while(application.peekNextStartedService() != null || !mainLooper.isIdle());
	}
	
	Intent intent(String action, String extra, String value)
	{
		// For example, intent("LOAD_CACHE", "FILENAME", "a.dat") gives the action PREFIX +
		// "AudioCache.action.LOAD_CACHE" with the extra PREFIX + "extra.FILENAME" = "a.dat". A
		// null value still puts the key.
		return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value);
	}
	
	Intent download(String uri)
	{
		return intent("DOWNLOAD", "FROM_URI", uri);
	}
	
	/**
	 * Hands the intent to the service as a client's startService does, then settles.
	 */
	void send(Intent intent)
	{
		// Called directly rather than through startService, so the instance stays the one the
		// client is bound to.
		service.onStartCommand(intent, 0, 1);
		settle();
	}
	
	/**
	 * The service's broadcasts of this kind, such as "DOWNLOADED".
	 */
	static List<Intent> broadcasts(String action)
	{
		List<Intent> found = new ArrayList<Intent>();
		for(Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Only the service's own broadcasts match. "DOWNLOADED" finds
			// AudioCache.broadcast.DOWNLOADED, not FileDownloader.broadcast.DOWNLOADED.
			if((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}
	
	/**
	 * A URI on the test server: a path ending in .html is served as text/html, one starting
	 * with /missing is not found, and any other is audio whose body is its path.
	 */
	String uri(String path) throws IOException
	{
		if(server == null) {
			// Port 0 lets the system pick a free port. The server is made once per test, on the
			// first call.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				String served = exchange.getRequestURI().getPath();
				requests.add(served + " " + exchange.getRequestHeaders().getFirst("Accept"));
				byte[] body = served.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", served.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				// A 404 still sends the path as its body.
				exchange.sendResponseHeaders(served.startsWith("/missing") ? 404 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
