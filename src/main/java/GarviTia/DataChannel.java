/*
 * Sends payloads as blocks with a two-byte length prefix to the node and handle named by the
 * settings, and rebuilds incoming blocks from chunks that arrive through writeBytes. Chunks are
 * buffered per node and handle until whole, then handed to settings.dataReceived; status, messages
 * and records reach the listener only if one was supplied.
 */
package GarviTia;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Sends length-prefixed data blocks over the connection and reassembles
 * the blocks that arrive from it before handing them on.
 */
class DataChannel extends TcpConnection implements ChannelControl
{
	private	ChannelConnection		settings		= null;
    private ChannelDataListener		listener		= null;
    /**
     * Partial incoming blocks keyed by "node:handle"; setActive replaces the table, so any
     * half-received blocks are dropped.
     */
    private Hashtable				pendingBuffers	= new Hashtable();
    private	boolean					active			= false;
      
	public DataChannel(Object newListener, Object tag, ChannelConnection conn)
	{
	    super(null, tag); 
	    
	    settings = conn;
	    
		if (newListener instanceof ChannelDataListener)
		    listener = (ChannelDataListener)newListener;
		
		if (settings.getMode() == 2)
		    setBlockMode(true);
	}
	
    @Override
    public boolean isActive()
	{
		return active;
	}
    
    @Override
    public void setActive(boolean active)
	{
		// Turning on an already active control throws code 104, while a repeated false is
		// accepted.
		if (isActive() && active)
		    throw new AmqpException(104, "Control is already Active.");
		
		setTerminator(settings.getTerminator());
		this.active = active;
		pendingBuffers = new Hashtable();
	}
	
	@Override
	public void writeData(byte[] data)
		throws AmqpException
	{
		// Null or empty payloads send nothing, not even a block flag.
		if ((data == null) || (data.length == 0))
			return;
		
		int	dataLength		= data.length;
		String	nodeId		= settings.getNodeId();
		int		handle		= settings.getHandle();
		
		// Prefix the block with its length in two bytes.
		data = StringUtil.concat(StringUtil.toBytes(dataLength, 2), data);
		// The written length must include the prefix, e.g. a 300-byte payload is written as 302
		// bytes.
		dataLength+=2;
		
		setStream(0);
		
		if (isConnected())
		{
			// Switching target mid-connection ends the block to the old target before starting one
			// to the new node and handle.
			if (!getTargetNodeId().equals(nodeId) || (getTargetHandle() != handle))
			{
				sendBlockFlag(false);
				setTargetNodeId(nodeId);
				setTargetHandle(handle);
				sendBlockFlag(true);
			}
		}
		else
		{
		    setLocalNodeId(settings.getLocalNodeId());
		    setLocalHandle(settings.getLocalHandle());
			setTargetNodeId(nodeId);
			setTargetHandle(handle);
			sendBlockFlag(true);
		}

		write(data, 0, dataLength);
	}
	
	private void sendBlockFlag(boolean value)
	{
		setTerminator(60); // '<'
		sendFlag(value);
		setTerminator(settings.getTerminator());
	}
	
	/**
	 * Collects incoming chunks per sender and passes a block on once its
	 * two-byte length prefix shows that it is complete.
	 */
	private void bufferChunk(byte[] chunk, String nodeId, int handle)
	{
		String				key			= nodeId + ":" + handle;
		ByteArrayBuilder	result		= null;
		
		if (!pendingBuffers.containsKey(key))
		{
			result = new ByteArrayBuilder();
			OidTable.put(pendingBuffers, key, result);
		}
		else
			result = (ByteArrayBuilder)OidTable.get(pendingBuffers, key);
		
		result.append(chunk);
		
		// The first two bytes hold the expected payload length, e.g. 5 means a block is ready once
		// 7 bytes are buffered.
		int	blockLength	= StringUtil.toInt(result.toByteArray(), 0, 2);
		
		// One chunk can complete several blocks, so this loops, emitting bytes 2 to length+2 and
		// removing them while bytes of the next block stay buffered.
		while (result.length() >= blockLength + 2)
		{
		    settings.dataReceived(Arrays.copyOfRange(result.toByteArray(), 2, blockLength + 2), nodeId, handle);
			result.remove(0, blockLength + 2);

			try
			{
			    // Errors from the reset after each block are ignored so the remaining blocks are
			    // still delivered.
			    reset(false, false);
			}
			catch (AmqpException e){}

			// With fewer than two bytes left the next length is unknown, so it waits for more
			// chunks.
			if (result.length() < 2)
			    break;
			blockLength = StringUtil.toInt(result.toByteArray(), 0, 2);
		}
	}

	@Override
	public void writeBytes(byte[] chunk, boolean text)
	{
	    bufferChunk(chunk, getTargetNodeId(), getTargetHandle());
	}
	
	@Override
	public void forwardStatus(int code, String message)
	{
	    if (listener != null)
	        listener.onStatus(code, message);
	}
	
	/**
	 * Passes a message on to the listener.
	 */
	@Override
	public void forwardMessage(String message)
	{
	    if (listener != null)
	        listener.onMessage(getChannelName(), getTargetHandle(), message);
	}
	
	/**
	 * Passes a record on to the listener.
	 */
	@Override
	public void forwardRecord(byte[] payload, String entity, String rowNumber, String mode, boolean[] changes)
	{
	    if (listener != null)
	        listener.onRecord(getTargetNodeId(), getTargetHandle(), payload, entity, rowNumber, mode, changes);
	}
	
	@Override
	public void commitChanges()
	{
	    super.commit();
	}
	
	@Override
	public void rollbackChanges()
	{
	    super.rollback();
	}
	
	@Override
	public void closeStream()
	{
	    super.close();
	}
}
