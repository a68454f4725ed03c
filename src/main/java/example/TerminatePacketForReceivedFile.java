package example;

// queued for each endpoint when the reader stops; receive() returns null for it
public class TerminatePacketForReceivedFile extends ReceivedFile {
	public TerminatePacketForReceivedFile(){
		super(null, 0, null, null);
	}
}
