// Stand-in for the rsock library's ResillientSocketChannel: one UDP datagram a packet on loopback.
// A GUID is found through the file <GUID>.<appId> in the folder rsock under java.io.tmpdir,
// which holds the port that the device of that GUID listens on, so every device runs on this machine.
package rsock;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ResillientSocketChannel {
	private DatagramChannel channel;
	private String appId;
	private Path registration;

	private ResillientSocketChannel(DatagramChannel channel, String appId, Path registration){
		this.channel=channel;
		this.appId=appId;
		this.registration=registration;
	}

	private static Path registration(String GUID, String appId){
		return Paths.get(System.getProperty("java.io.tmpdir"), "rsock", GUID+"."+appId);
	}

	public static ResillientSocketChannel open(String localGUID, String appId, ResillientQosRequirement qos){
		try {
			// a receive buffer with room for the packets that arrive while the reader is still slow to start
			DatagramChannel channel=DatagramChannel.open().setOption(StandardSocketOptions.SO_RCVBUF, 4<<20).bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			Path registration=registration(localGUID, appId);
			Files.createDirectories(registration.getParent());
			Files.write(registration, Integer.toString(((InetSocketAddress) channel.getLocalAddress()).getPort()).getBytes());
			return new ResillientSocketChannel(channel, appId, registration);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// blocks for one datagram and leaves dst flipped; -1 once the channel is closed
	public int read(ByteBuffer dst) throws IOException{
		try {
			channel.receive(dst);
		} catch (ClosedChannelException e) {
			return -1;
		}
		dst.flip();
		return dst.limit();
	}

	// a GUID that nobody registered throws NoSuchFileException
	public void write(ByteBuffer src, String remoteGUID) throws IOException{
		int port=Integer.parseInt(new String(Files.readAllBytes(registration(remoteGUID, appId))));
		channel.send(src, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public void close(){
		try {
			Files.deleteIfExists(registration);
			channel.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
