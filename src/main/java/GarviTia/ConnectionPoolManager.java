/*
 * Process-wide registry of ConnectionPool objects, keyed by a string built from connection
 * options. Callers build a key with buildConnectionKey, then acquire, release or invalidate
 * connections through the single instance. The instance finds the pool for that key, or lazily
 * creates it, under mapLock. Connections made without pooling carry no pool key, so release and
 * invalidate close them directly. A static TimerService is started with a 2000 ms setting when the
 * class loads.
 */
package GarviTia;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionPoolManager {

	private final static int POOL_TIMEOUT = 2000;
	private static final int POOL_SIZE = 1000;
	/**
	 * Three minutes, 180000 ms, passed to every pool this manager creates.
	 */
	private static long idleTimeout = 1000 * 60 * 3;

	private static ConnectionPoolManager instance;
	private static Object instanceLock = new Object();
	private final Object mapLock = new Object();
	private static TimerService scheduler;
	private static AtomicInteger idCounter = new AtomicInteger(0);

	private Hashtable<String,ConnectionPool> pools = new Hashtable<String,ConnectionPool>();

	static {
		scheduler = new TimerService();
		scheduler.start(POOL_TIMEOUT, POOL_TIMEOUT);
	}

	/**
	 * Get the ConnectionPoolManager instance
	 *
	 * @return Instance
	 */
	public static ConnectionPoolManager getInstance() {
		if (instance == null)
		{
			synchronized (instanceLock) {
				if (instance == null)
				{
					instance = new ConnectionPoolManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Resets the ConnectionPoolManager
	 */
	public static void resetInstance() {
		synchronized(instanceLock) {
			// Only the reference is dropped; pools held by the old instance are not closed here,
			// so call closeAll first to release their connections.
			instance = null;
		}
	}

	/**
	 * Create the ConnectionPoolManager
	 */
	private ConnectionPoolManager() {
	}

	/**
	 * Create a Connection Key based on the HTTP Connection Options
	 * @param url
	 * @param user
	 * @param password
	 * @param jsonClient
	 * @param isSSL
	 */
	public static String buildConnectionKey(String url, String user, String password, String jsonClient, boolean isSSL) throws MalformedURLException
	{
		StringBuffer keyBuffer = new StringBuffer();
		keyBuffer.append("U>");
		URL uri = new URL(url);
		// URL.getPort returns -1 when the url names no port, so the key then holds :-1 rather than
		// the protocol's default port.
		keyBuffer.append(uri.getProtocol())
			.append("://")
			.append(uri.getHost())
			.append(":")
			.append(uri.getPort());

		if (user != null && user.length() > 0)
		{
			keyBuffer.append("&A>").append(user);
		}

		if (password != null && password.length() > 0)
		{
			// Only String.hashCode values of the password and jsonClient enter the key; null or
			// empty parts are left out entirely.
			keyBuffer.append("&C>").append(password.hashCode()+"");
		}

		if (jsonClient != null && jsonClient.length()>0) {
			keyBuffer.append("&CS>").append(jsonClient.hashCode());
		}

		if (isSSL)
		{
			keyBuffer.append("&ISSL>");
		}

		return keyBuffer.toString();
	}

	/**
	 * Get a unique ID
	 */
	public static int nextId() {
		return idCounter.incrementAndGet();
	}

	/**
	 * Get a connection from a pool
	 *
	 * @param key  Pool Key
	 * @param doPooling True to pool the connection
	 * @throws Exception
	 */
	public PooledConnection2 acquire(String key, boolean doPooling) throws Exception {
		PooledConnection2 conn = null;

		if (doPooling) {
			conn = getOrCreatePool(key).acquire();
		} else {
			// A null pool key marks the connection as unpooled, and release and invalidate rely on
			// that to close it instead of returning it to a pool.
			conn = new PooledConnection2(null, ConnectionPoolManager.nextId());
		}

		// A pool may hand back null; then nothing is activated and null is returned.
		if (conn  != null) {
			conn.activate();
		}

		return conn;
	}

	/**
	 * Release a Connection back to the pool
	 *
	 * @param conn
	 */
	public void release(PooledConnection2 conn) {
		String poolKey = conn.getPoolKey();

		if(poolKey == null || poolKey.length() == 0) {
			conn.close();
		}
		else {
			// Put the connection back into its pool
			getOrCreatePool(poolKey).release(conn);
		}
	}

	/**
	 * Invalidate a Connection
	 *
	 * @param conn
	 */
	public void invalidate(PooledConnection2 conn) {
		String poolKey = conn.getPoolKey();

		if(poolKey == null || poolKey.length() == 0) {
			conn.close();
		}
		else {

			// Invalidate the connection in its pool
			getOrCreatePool(poolKey).invalidate(conn);
		}
	}

	/**
	 * Get the Pool Statistics for the pool
	 *
	 * @param key
	 * @throws SqlException
	 */
	public Hashtable<String,String> getPoolStats(String key) throws SqlException {

		Hashtable<String,String> t = new Hashtable<String,String>();

		// Asking for stats on an unknown key creates and registers an empty pool for it.
		ConnectionPool pool = getOrCreatePool(key);
		t.put("idlecount", StringUtils2.formatInt(pool.getIdleCount()));
		t.put("totalcount", StringUtils2.formatInt(pool.getTotalCount()));

		return t;
	}

	/**
	 * Get or Create a pool for the key
	 *
	 * @param key
	 */
	private ConnectionPool getOrCreatePool(String key) {
		ConnectionPool result;
		synchronized (mapLock) {

			if (pools.containsKey(key)) {
				result = pools.get(key);
			} else {
				result = new ConnectionPool(key, idleTimeout, POOL_SIZE);
				pools.put(key, result);
			}
		}

		return result;
	}

	/**
	 * Close all connections in all pools
	 */
	public void closeAll()
	{
		synchronized (mapLock) {
			// The lock is held while every pool closes, so no pool can be added meanwhile; closed
			// pools stay in the map.
			if (pools.size() == 0) return;
			for(ConnectionPool p : pools.values()){
				p.closeAll();
			}
		}
	}
}
