/*
 * Splits a byte array into packets of at most 64050 data bytes, each followed by a 59-character
 * ASCII trailer ("legger"), and writes them over a ResillientSocketChannel to a remote GUID. The
 * trailer holds three 7-character endpoints, a 12-character id and zero-padded file size, data
 * size and packet number. A reader thread started by the constructor parses each incoming trailer,
 * drops malformed packets and groups the rest by id in FileTracker objects. When a file's packets
 * are all in, it assembles the bytes and queues a ReceivedFile for the receiving endpoint, which
 * receive() takes. When the read loop ends, every existing queue gets a terminate marker so
 * blocked receivers return null.
 */
package example;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import rsock.FileTracker;
import rsock.ResillientQosRequirement;
import rsock.ResillientSocketChannel;

public class Interface {
	public static Logger logger=Logger.getLogger(Interface.class);
    public static final String Version = "@version-2.3";
	/**
	 * Cache of one instance per app id; close() removes the entry, so a later getInstance builds a
	 * new channel.
	 */
	private static Map <String, Interface> allIntrfcForThisDevice= new HashMap<String, Interface>();
	private long ttl;
	private String appId="";
	private String localGUID;
	private ResillientSocketChannel rsc;
    private ResillientQosRequirement QoS;
	private boolean isRunning=false;
	/**
	 * The files vector starts with room for 10 trackers and grows by one slot at a time.
	 */
	int initialCapacity=10,capacityIncrement=1;
	protected Vector<FileTracker> files; // list of all files currently being received
	Map<String, BlockingQueue<ReceivedFile>> endpointQueues; // map : endpoint -vs-  queue of received files for that endpoint
	private Thread readerThd;
	
	/**
	 * On a cache hit the localGUID and ttl arguments are ignored and the existing instance is
	 * returned.
	 */
	public static Interface getInstance(String localGUID, String appID, long ttl){
		if (allIntrfcForThisDevice.containsKey(appID)){
			return allIntrfcForThisDevice.get(appID);
		}else{
			Interface intrfc= new Interface(localGUID, appID, ttl);
			allIntrfcForThisDevice.put(appID, intrfc);
			return intrfc;
		}
	}
	
	/**
	 * The channel is opened and the reader thread started before the constructor returns, so
	 * packets may be queued before any receive() call.
	 */
	private Interface(String localguid, String appID, long ttl){
		appId=appID;
		localGUID=localguid;
		this.ttl=ttl;
		QoS=new ResillientQosRequirement(ttl);
		isRunning=true;
		rsc=ResillientSocketChannel.open(localGUID, appId, QoS);
		files=new Vector<FileTracker>(initialCapacity, capacityIncrement);
		endpointQueues=new ConcurrentHashMap <String, BlockingQueue<ReceivedFile>>();
		
		//start a thread here
		readerThd = new Thread(new Runnable(){
            // 64109 matches send()'s packet_size: 64050 data bytes plus the 59-byte trailer.
            ByteBuffer recvBuf=ByteBuffer.allocate(64109);
			byte[] DataPacket;
			int recv_pkt=-1;
				@Override
				public void run(){
					try {
						while (isRunning){
							recvBuf.clear();
							// The trailer is read from the 59 bytes just before the buffer's
							// limit, so this relies on the limit marking the end of the packet
							// after read.
							recv_pkt=rsc.read(recvBuf);
							if(recv_pkt==-1){
								break; // end of stream, stop reading
							}
							// Anything shorter than the trailer cannot be parsed, so it is skipped
							// without ending the loop.
							if(recv_pkt<59){
								logger.log(Level.ALL, "dropping packet shorter than legger: "+recv_pkt);
								continue;
							}
							logger.log(Level.ALL, "received new packet of length "+ recv_pkt);
							// The copy is used only for the SHA log line; it advances the
							// position, hence the rewind before the absolute reads below.
							byte[] test=getByteArrayFromByteBuffer (recvBuf);
							recvBuf.rewind();
							//get the legger from the end of the buffer:
							StringBuilder legger= new StringBuilder();
							// Reads the bytes at limit-1 down to limit-59, so the string is built
							// backwards and reversed next; each byte is cast to char, which
							// assumes ASCII.
							for (int i = 1; i < 60 ; i++) {
								legger.append((char)recvBuf.get(recvBuf.limit() - i));
							}
							legger=legger.reverse();
							recvBuf.rewind();
							
							// First 21 characters are sender, receiver and reply endpoints, 7
							// each; the remaining 38 are uuid(12), filesize(13), datasize(5),
							// packetno(8).
							String endpoints=legger.substring(0,21);
							String sendingEndpoint=endpoints.substring(0,7);
							String receivingEndpoint=endpoints.substring(7,14);
							String replyEndpoint=endpoints.substring(14,21);
							String actualLegger=legger.substring(21,legger.length());
							logger.log(Level.ALL, "Received actual legger: "+ actualLegger);
							
						    logger.log(Level.ALL,"sha receive(): "+legger+"	 SHA:"+Sha.sha256(test));
								
								String uuid=actualLegger.substring(0,12);
							    int filesize;
							    int datasize;
							    int packetno;
							    try {
							    	// A non-digit anywhere in these fixed-width fields throws here
							    	// and the packet is dropped.
							    	filesize=Integer.parseInt(actualLegger.substring(12,25));
							    	datasize=Integer.parseInt(actualLegger.substring(25,30));
							    	packetno=Integer.parseInt(actualLegger.substring(30,38));
							    } catch (NumberFormatException e) {
							    	logger.log(Level.ALL, "dropping packet with malformed legger: "+actualLegger);
							    	continue;
							    }
							    int num_of_packets=-1;
							    // 64050 is the data capacity per packet; e.g. filesize 130000
							    // gives ceil(2.03) = 3 packets, and 0 still counts as 1.
							    if (filesize>64050){
							    	num_of_packets=(int)Math.ceil(filesize / 64050.0);
							    }else{
							    	num_of_packets=1;
							    }
							    // recv_pkt-50-9 is the payload length before the 59-byte trailer;
							    // datasize must fit in it and packetno must lie in
							    // 0..num_of_packets-1.
							    if (filesize<0 || datasize<0 || datasize>recv_pkt-50-9 || packetno<0 || packetno>=num_of_packets){
							    	logger.log(Level.ALL, "dropping packet with inconsistent legger: "+actualLegger);
							    	continue;
							    }
							    logger.log(Level.ALL, "uuid:"+uuid+" filesize:"+filesize+"datasize:"+datasize+"packetno:"+packetno+"num_or_packets:"+num_of_packets);

							// The payload buffer takes every byte before the trailer, even when
							// datasize is smaller; datasize decides how many are used on assembly.
							DataPacket=new byte[recv_pkt-50-9];
							int count=0;
							for(int i=recvBuf.position();i<((recv_pkt)-50-9);i++){
								DataPacket[count]=recvBuf.get();
								count++;
							}
							recvBuf.rewind();
							System.out.println(" "+uuid+" "+filesize+" "+datasize+" "+packetno+" "+(num_of_packets));
							int indexOfThisFile=-1;
							boolean AlreadyInFile=false;
							// Here this is the anonymous Runnable, so the lock is separate from
							// the Interface monitor held by send(), getFileByUUID() and
							// deleteEndpoint().
							synchronized (this){
								for(int i=0;i<files.size();i++){
									if(files.get(i).getUUid().equals(uuid)){
										System.out.println(" retrieving old file");
										indexOfThisFile=i;
										AlreadyInFile=true;
										files.get(i).createAPacketAndPush(packetno, DataPacket, true, datasize, actualLegger);
										break;
									}
								}
							}
							if (AlreadyInFile==false){
								synchronized (this){
									System.out.println(" adding new file");
									// The expected packet count is fixed from the first packet
									// seen for this uuid.
									FileTracker newFile= new  FileTracker(uuid,filesize,num_of_packets);
									newFile.createAPacketAndPush(packetno, DataPacket, true, datasize, actualLegger);
									files.addElement(newFile);
									indexOfThisFile=files.size()-1;
								}
							}

							System.out.println("Number of packets yet missing: "+files.get(indexOfThisFile).getNumOfYetMissingPackets()+" at indexes- "+files.get(indexOfThisFile).getWhichAreTheYetMissingPackets());
							//check if all packets of a file have been received
	                	   if(indexOfThisFile!=-1 && files.get(indexOfThisFile).getTotal_no_of_received_packets()==files.get(indexOfThisFile).getTotalNumOfPackets()){

								synchronized (this){
									    // Size and bytes are looked up by uuid before the tracker
									    // is removed, since both lookups scan files and would find
									    // nothing afterwards.
									    int Filesize=getFileSizeByUUID(uuid);
										byte[] Alldata=getFileByUUID(uuid);
										files.remove(indexOfThisFile);
										try {
											ReceivedFile rcvdfile=new ReceivedFile(uuid, Filesize, Alldata, replyEndpoint);
											System.out.println(" Receive() filesize : "+rcvdfile.getFileArray().length+" "+rcvdfile.getFileSIze());
											// The queue is created lazily; putIfAbsent keeps a
											// queue that receive() or send() may have created in
											// the meantime.
											if(endpointQueues.containsKey(receivingEndpoint)){
												endpointQueues.get(receivingEndpoint).put(rcvdfile);
											}else{
												endpointQueues.putIfAbsent(receivingEndpoint, new LinkedBlockingQueue<ReceivedFile>());
												endpointQueues.get(receivingEndpoint).put(rcvdfile);

											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										System.out.println("File has been put in queue for application to consume");
									}
	                		  }
							Thread.sleep(0);
							
						}
						
						//if we come to this stage. it means that the while loop closed. which happen when we close everything
						List<String> allEndpoints = new ArrayList<>(endpointQueues.keySet());
						for(int i=0;i<allEndpoints.size();i++){
							try {
								endpointQueues.get(allEndpoints.get(i)).put(new TerminatePacketForReceivedFile());
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException | NullPointerException| InterruptedException e) {
						e.printStackTrace();
					}
				}
			
          });
		readerThd.start();
	}
	
	
	/**
	 * Returns false without sending if any endpoint is not exactly 7 characters, since the trailer
	 * layout depends on that width; holding the instance lock keeps packets of concurrent sends
	 * from interleaving.
	 */
	public synchronized boolean send(String uuid, byte[] byteArray, int fileSize, String fileExtension, String type, String remoteGUID, int sendingDelay, String sendingEndpoint, String receivingEndpoint, String replytEndpoint){
		logger.log(Level.ALL, "Rsock client library send() starts for file uuid"+uuid);
		if(sendingEndpoint.length()!=7 || receivingEndpoint.length()!=7 || replytEndpoint.length()!=7 ){
			return false;
		}
		// Creates the reply endpoint's queue up front so replies addressed to it have somewhere to
		// land.
		if(!endpointQueues.containsKey(replytEndpoint)){ // create a Blocking Queue of FIFO of received File
			endpointQueues.putIfAbsent(replytEndpoint, new LinkedBlockingQueue<ReceivedFile>());
		}
		// Any id not 12 characters long is replaced by the first 12 characters of a random UUID
		// string.
		if(uuid.length()!=12){
			uuid=UUID.randomUUID().toString().substring(0,12);
		}
		int packet_size=64109;   //bytes
		// Only the length (59) matters here; the real trailer is generated per packet.
		String legger="AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"; // placeholder of legger length
		// 64109 - 59 = 64050 data bytes per packet; a smaller file is sent as one packet of
		// fileSize bytes.
		int data_size= packet_size-legger.length();
		try{
		    if(fileSize<=data_size){
		    	data_size=fileSize;
		    }
			ByteBuffer packet=ByteBuffer.allocate(packet_size);
	
			// e.g. fileSize 130000 and data_size 64050 give 3; fileSize 0 gives NaN cast to 0, yet
			// the do-while still sends one trailer-only packet.
			int total_num_of_packets=(int)Math.ceil(fileSize / (double)data_size );
			logger.log(Level.ALL, "total number of packets: "+total_num_of_packets);
			int total_sent=0;
			int currently_serving_packet_no=0;
		    int start=0;
		    int end=data_size;
		    do {
		    	packet.clear(); //clears the packet
		    	//copy data_size portions of the file to data portion of the packet
		    	int lastPacketDataSizeCount=0;
		    	// Copies byteArray[start, end); fileSize must not exceed byteArray.length.
		    	for(int i=start; i<end; i++) {
		    		packet.put(byteArray[i]);
					total_sent++;
					lastPacketDataSizeCount++;
		        }
		    	//set the correct size for the last packet of a file
		    	if(total_num_of_packets-currently_serving_packet_no==1){
		    		data_size=lastPacketDataSizeCount;
		    	}
		    	//append legger after the data of the packet
		    	legger=generateLegger(uuid, fileSize, data_size, currently_serving_packet_no, sendingEndpoint, receivingEndpoint, replytEndpoint, legger.length());
		    	logger.log(Level.ALL, "For packet# "+currently_serving_packet_no+" the legger is: "+legger);
				byte[] legger_array= legger.getBytes();
		    	for(int i=0; i<legger.length(); i++) {
		    		packet.put(legger_array[i]);
		        }
			    	// Flip sets the limit to data plus trailer, so only those bytes are written;
			    	// the copy below moves the position, hence the rewind.
			    	packet.flip();

		        	byte[] test=getByteArrayFromByteBuffer (packet);

					packet.rewind();
				    logger.log(Level.ALL,"sha send(): "+legger+"	 SHA:"+Sha.sha256(test));
				    
				rsc.write(packet, remoteGUID);
		        currently_serving_packet_no++;
			    packet.rewind();
			    logger.log(Level.ALL, "packet# "+currently_serving_packet_no+" pushed.");
			    // The next slice starts where the last ended and is clamped to fileSize.
			    start=total_sent;
			    end=total_sent+data_size;
			    if (end>fileSize){
			    	end=fileSize;
			    }
			    // Waits sendingDelay milliseconds between packets.
			    Sleep(sendingDelay);
		    }while(total_sent<fileSize);
		   logger.log(Level.ALL, "all packets of uuid "+uuid+" sent from client");
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Copies from position to limit and leaves the position at the limit.
	 */
	private static byte[] getByteArrayFromByteBuffer(ByteBuffer byteBuffer) {
        byte[] bytesArray = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytesArray, 0, bytesArray.length);
        return bytesArray;
	}
	/**
	 * An interrupt is swallowed and the method returns early; the thread's interrupt flag stays
	 * cleared.
	 */
	private void Sleep(int sleep) {
		try {
			Thread.sleep(sleep); 
 		} catch (InterruptedException e) {
 			System.out.println("sleep fails!");
 		}
	}
    /**
     * The uuid must be present in files; otherwise the index stays -1 and Vector.get throws.
     */
    private int getFileSizeByUUID(String uuid) {
		int indexOfThisFile=-1;
		for(int i=0;i<files.size();i++){
			if(files.get(i).getUUid().equals(uuid)){
				indexOfThisFile=i;
				break;
			}
		}
		return files.get(indexOfThisFile).getFileSize();
	}
    /**
     * Concatenates the first getDataSize() bytes of each packet in the tracker's list order,
     * stopping once fileSize bytes are filled.
     */
    private synchronized byte[] getFileByUUID(String uuid) {
		int indexOfThisFile=-1;
		for(int i=0;i<files.size();i++){
			if(files.get(i).getUUid().equals(uuid)){
				indexOfThisFile=i;
				break;
			}
		}
		byte []allData=new byte[files.get(indexOfThisFile).getFileSize()];
		int countt=0;
		for(int i=0;i<files.get(indexOfThisFile).getTotal_no_of_received_packets();i++){
			for(int j=0;j<files.get(indexOfThisFile).packets.get(i).getDataSize() && countt<allData.length;j++){
				allData[countt]=files.get(indexOfThisFile).packets.get(i).getData()[j];
				countt++;
			}
		}
		System.out.println("receive data count: "+countt);
		return allData;
	}
    private int getFileQueueSize() {
		return files.size();
	}
    /**
     * Zero-pads each number to its field width, e.g. dataSize 1900 becomes 01900; a number with
     * more digits than its field is appended as is, and the total is 59 only when uuid is 12 and
     * each endpoint 7 characters.
     */
    private static String generateLegger(String uuid, int fileSize, int dataSize, int packetNo, String sendingEndpoint, String receivingEndpoint, String replytEndpoint, int legger_size){
    	//legger form:  senderEndpoint(7)recviverEndpoint(7)replyEndpoint(7)UUID(12)fileSize(13)dataSize(5)packetNo(8)=59bytes
    	//make sure all integer take the same num of bytes
    	String FILESIZE= Integer.toString(fileSize);
    	if(13-FILESIZE.length()>0){
    		int diff= 13-FILESIZE.length();
    		String temp="";
    		for(int i=0;i<diff;i++){
    			temp=temp+"0";
    		}
    		temp=temp+FILESIZE;
    		FILESIZE=temp;
    	}
    	String DATASIZE= Integer.toString(dataSize);
    	if(5-DATASIZE.length()>0){
    		int diff= 5-DATASIZE.length();
    		String temp="";
    		for(int i=0;i<diff;i++){
    			temp=temp+"0";
    		}
    		temp=temp+DATASIZE;
    		DATASIZE=temp;
    	}
    	String PACKETNO= Integer.toString(packetNo);
    	if(8-PACKETNO.length()>0){
    		int diff= 8-PACKETNO.length();
    		String temp="";
    		for(int i=0;i<diff;i++){
    			temp=temp+"0";
    		}
    		temp=temp+PACKETNO;
    		PACKETNO=temp;
    	}
    	System.out.println(":::  uuid: "+uuid+" fileSize: "+ fileSize+" dataSize: "+dataSize+" packetNo: "+packetNo);
    	String legger=sendingEndpoint+receivingEndpoint+replytEndpoint+uuid+FILESIZE+DATASIZE+PACKETNO;
    	return legger;
    }
    
    /**
     * Dropping the queue discards files still waiting in it; a later receive() on the same
     * endpoint creates an empty one.
     */
    public synchronized void deleteEndpoint(String endpoint){
    	if(endpointQueues.containsKey(endpoint)){
			endpointQueues.remove(endpoint);
		}
    }
    
    @SuppressWarnings("unchecked")
    public<T> ReceivedFile receive(int timeout, String recvEndpoint) throws NullPointerException, InterruptedException{
    	if(!endpointQueues.containsKey(recvEndpoint)){
			endpointQueues.putIfAbsent(recvEndpoint, new LinkedBlockingQueue<ReceivedFile>());
		}
    	if (timeout<=0){// will wait indefinitely
    		try {
    			ReceivedFile rcvdfile=endpointQueues.get(recvEndpoint).take();
				if (rcvdfile instanceof TerminatePacketForReceivedFile){
					return null;
				}
				return rcvdfile;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	if(timeout>0){
    		try {
    			ReceivedFile rcvdfile=endpointQueues.get(recvEndpoint).poll(timeout,TimeUnit.MILLISECONDS);
				if (rcvdfile instanceof TerminatePacketForReceivedFile){
					return null;
				}
				if(rcvdfile!=null){
					return rcvdfile;
				}else{
					return null;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
    	}
    	
		return null;

    }

    /**
     * Closing the channel is what ends the reader loop once read returns -1; the cache entry is
     * removed so the app id can be reopened.
     */
    public void close(){
    	rsc.close();
    	allIntrfcForThisDevice.remove(appId);
    	System.out.println("rsock api end!");
    	Sleep(1000);
    }
	/**
	 * Command-line use: receive writes the first file queued for endpoint example to a path; send
	 * reads a file and sends it with a random id, 10 ms between packets and all three endpoints
	 * set to example.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		if(args.length==4 && args[2].equals("receive")){
			Interface intrfc=getInstance(args[0], args[1], 60000);
			ReceivedFile rcvdfile=intrfc.receive(0, "example");
			Files.write(Paths.get(args[3]), rcvdfile.getFileArray());
			System.out.println("received uuid: "+rcvdfile.getUuid()+" size: "+rcvdfile.getFileSIze()+" SHA: "+Sha.sha256(rcvdfile.getFileArray())+" reply endpoint: "+rcvdfile.getReplyEndpoint());
			intrfc.close();
		}else if(args.length==5 && args[2].equals("send")){
			Interface intrfc=getInstance(args[0], args[1], 60000);
			byte[] bytes=Files.readAllBytes(Paths.get(args[4]));
			String name=Paths.get(args[4]).getFileName().toString();
			String fileExtension=name.lastIndexOf('.')<0 ? "" : name.substring(name.lastIndexOf('.')+1);
			System.out.println("sent: "+intrfc.send("", bytes, bytes.length, fileExtension, "file", args[3], 10, "example", "example", "example")+" SHA: "+Sha.sha256(bytes));
			intrfc.close();
		}else{
			System.out.println("usage: <localGUID> <appID> receive <file> | <localGUID> <appID> send <remoteGUID> <file>");
		}
	}
}
