/*
 * Holds one received file's uuid, declared size, bytes and reply endpoint; the fields are set only
 * in the constructor and read back through getters.
 */
package example;

public class ReceivedFile {
	private String uuid;
	private int fileSize;
	private byte[] fileArray;
	private String replyEndpoint;

	public ReceivedFile(String uuid, int fileSize, byte[] fileArray, String replyEndpoint){
		this.uuid=uuid;
		this.fileSize=fileSize;
		this.fileArray=fileArray;
		this.replyEndpoint=replyEndpoint;
	}

	public String getUuid() {
		return uuid;
	}

	public int getFileSIze() {
		return fileSize;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it show through this object.
	 */
	public byte[] getFileArray() {
		return fileArray;
	}

	public String getReplyEndpoint() {
		return replyEndpoint;
	}
}
