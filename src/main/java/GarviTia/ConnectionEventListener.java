/*
 * Adapts connection callbacks to a Logger2. Connect, disconnect and error events are logged with
 * the url and host. Connect, data sent and data received mark the url's state with false, while
 * disconnect marks it true.
 */
package GarviTia;

class ConnectionEventListener implements ConnectionListener
{

	private Logger2 logger;

	public ConnectionEventListener(Logger2 logger)
	{
		this.logger = logger;
	}

	@Override
	public void onConnected(String url, int connectionID, String host)
	{
		logger.updateState(url, false);
		logger.logInfo(url, connectionID, "[{0}] Connected ({1})", new String[] {
				url, host });
	}

	@Override
	public void onDisconnected(String url, int connectionID, String host)
	{
		logger.updateState(url, true);
		logger.logInfo(url, connectionID, "[{0}] Disconnected ({1})", new String[] {
				url, host });
	}

	@Override
	public void onError(String url, int connectionID, String host)
	{
		logger.logError(url, connectionID, "[{0}] Error ({1})", new String[] {
				url, host });
	}

	@Override
	public void approveHostKey(
			String serverId,
			byte[] hostkey,
			String keyid,
			String hostKeyFingerprint,
			String expirationMinutes,
		boolean[] result)
	{
		// Every host key is accepted by writing true into the first slot of the caller's result
		// array.
		result[0] = true;
	}

	@Override
	public void onIncomingRequest(String url, int connectionID, boolean[] result)
	{
		// Only logs the request; result is left as the caller filled it.
		logger.logMessage(MessageFormatter.format("Incoming connection request from {0}:{1}.", new Object[]{url, ""+connectionID}));
	}

	@Override
	public void onDataReceived(String url, byte[] b, int off, int len)
	{
		logger.updateState(url, false);
	}

	@Override
	public void onDataSent(String url, byte[] b, int off, int len)
	{
		logger.updateState(url, false);
	}

	@Override
	public void onStatus(String url, int level, String message, String exception)
	{
		logger.logInfo(exception, level, "statusCode {0}, {1}",
				new String[] { level + "", message });
	}

	@Override
	public void onMessage(Object sender , String message)
	{
		// sender must be a String or null, otherwise the cast throws ClassCastException.
		logger.logInfo((String)sender, 0, "{0}",
				new String[] { message });
	}
}
