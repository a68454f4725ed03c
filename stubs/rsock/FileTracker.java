// Stand-in for the rsock library's FileTracker: the packets of one file being received, packet number i at index i.
package rsock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileTracker {
	private String uuid;
	private int fileSize;
	private int total_no_of_received_packets=0;
	public List<Packet> packets;

	public FileTracker(String uuid, int fileSize, int numOfPackets){
		this.uuid=uuid;
		this.fileSize=fileSize;
		packets=new ArrayList<Packet>(Collections.nCopies(numOfPackets, null));
	}

	// a packet that arrives twice is counted once
	public void createAPacketAndPush(int packetNo, byte[] data, boolean received, int dataSize, String legger){
		if(packets.get(packetNo)==null){
			total_no_of_received_packets++;
		}
		packets.set(packetNo, new Packet(data, dataSize));
	}

	public String getUUid() {
		return uuid;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getTotalNumOfPackets() {
		return packets.size();
	}

	public int getTotal_no_of_received_packets() {
		return total_no_of_received_packets;
	}

	public int getNumOfYetMissingPackets() {
		return packets.size()-total_no_of_received_packets;
	}

	public List<Integer> getWhichAreTheYetMissingPackets() {
		List<Integer> missing=new ArrayList<Integer>();
		for(int i=0;i<packets.size();i++){
			if(packets.get(i)==null){
				missing.add(i);
			}
		}
		return missing;
	}

	public static class Packet {
		private byte[] data;
		private int dataSize;

		Packet(byte[] data, int dataSize){
			this.data=data;
			this.dataSize=dataSize;
		}

		public byte[] getData() {
			return data;
		}

		public int getDataSize() {
			return dataSize;
		}
	}
}
