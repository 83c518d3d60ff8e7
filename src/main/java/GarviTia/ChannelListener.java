/*
 * Declares the callbacks a channel raises toward its owner: record and file events, transfer
 * progress, per-node messages and warnings, error codes, positioned blocks and raw node data, none
 * of which return a value.
 */
package GarviTia;

/**
 * Represents a callback object that handles events from the channel.
 */
public interface ChannelListener extends ListenerBase
{
	void onRecordEvent(String entity, int mode, String record);
	
	void onFileEvent(String nodeId, String fileName, boolean writeBack, long fileSize, String fileDate);
	
	void onProgress(int bytesTransferred);
	
	void onMessage(int nodeId, String message);
	
	void onWarning(int nodeId, String message);
	
	void onErrorCode(int code);
	
	void onBlock(int blockId, long position, int length, byte[] block);
	
	void onData(String nodeId, byte[] block);
}
