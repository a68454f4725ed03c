/*
 * Drives Interface end to end over the loopback socket channel, one GUID and appId per test so the
 * tests' registrations stay apart. Most tests get an instance, send a file to their own GUID,
 * receive it on an endpoint and close. The last test runs the receiving side in a child JVM and
 * waits for its registration file before sending.
 */
package example;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import rsock.ResillientQosRequirement;
import rsock.ResillientSocketChannel;

public class InterfaceTest {
	private static void assertArrives(Interface intrfc, String guid, int size, int sendingDelay) throws InterruptedException {
		byte[] file=new byte[size];
		// Seeding with the size makes the content repeatable for each size.
		new Random(size).nextBytes(file);
		assertTrue(intrfc.send("", file, size, "bin", "file", guid, sendingDelay, "SENDEND", "RECVEND", "REPLYEN"));
		ReceivedFile rcvdfile=intrfc.receive(10000, "RECVEND");
		assertArrayEquals(file, rcvdfile.getFileArray());
		assertEquals(size, rcvdfile.getFileSIze());
		assertEquals("REPLYEN", rcvdfile.getReplyEndpoint());
	}

	@Test
	public void onePacketFileArrivesOnItsEndpoint() throws Exception {
		Interface intrfc=Interface.getInstance("GUIDONE", "one", 60000);
		assertArrives(intrfc, "GUIDONE", 1000, 0);
		// a finished file's uuid, sent again, starts a new file
		for(int size=10;size<=20;size+=10){
			assertTrue(intrfc.send("sameuuid0000", new byte[size], size, "bin", "file", "GUIDONE", 0, "SENDEND", "RECVEND", "REPLYEN"));
			assertEquals(size, intrfc.receive(10000, "RECVEND").getFileSIze());
		}
		intrfc.close();
	}

	@Test
	public void fileOfSeveralPacketsArrivesWholeAndInOrder() throws Exception {
		Interface intrfc=Interface.getInstance("GUIDMANY", "many", 60000);
		// 200000 bytes spans several packets, so this checks reassembly and order.
		assertArrives(intrfc, "GUIDMANY", 200000, 10);
		intrfc.close();
	}

	@Test
	public void sendFailsForABadEndpointOrAnUnknownGuid() {
		Interface intrfc=Interface.getInstance("GUIDFAIL", "fail", 60000);
		// Every endpoint that succeeds has seven characters; this one has five.
		assertFalse(intrfc.send("", new byte[10], 10, "bin", "file", "GUIDFAIL", 0, "SHORT", "RECVEND", "REPLYEN"));
		// No device registered NOBODY, so the stub's write throws and send must report false.
		assertFalse(intrfc.send("", new byte[10], 10, "bin", "file", "NOBODY", 0, "SENDEND", "RECVEND", "REPLYEN"));
		intrfc.close();
	}

	@Test
	public void receiveTimesOutWithNull() throws Exception {
		Interface intrfc=Interface.getInstance("GUIDWAIT", "wait", 60000);
		assertNull(intrfc.receive(200, "NOTHING"));
		intrfc.close();
	}

	@Test
	public void deleteEndpointDropsItsQueuedFiles() throws Exception {
		Interface intrfc=Interface.getInstance("GUIDDEL", "del", 60000);
		assertTrue(intrfc.send("", new byte[10], 10, "bin", "file", "GUIDDEL", 0, "SENDEND", "EEEEEEE", "REPLYEN"));
		assertTrue(intrfc.send("", new byte[10], 10, "bin", "file", "GUIDDEL", 0, "SENDEND", "FFFFFFF", "REPLYEN"));
		assertNotNull(intrfc.receive(10000, "FFFFFFF"));
		intrfc.deleteEndpoint("EEEEEEE");
		assertNull(intrfc.receive(200, "EEEEEEE"));
		intrfc.close();
	}

	@Test
	public void packetsWithABrokenLeggerAreDropped() throws Exception {
		Interface intrfc=Interface.getInstance("GUIDRAW", "raw", 60000);
		ResillientSocketChannel raw=ResillientSocketChannel.open("GUIDRAWSENDER", "raw", new ResillientQosRequirement(60000));
		// Malformed packets go ahead of a real file; the file must still arrive whole, so the
		// reader has to drop them without stopping.
		raw.write(ByteBuffer.wrap(new byte[58]), "GUIDRAW");
		byte[] notNumeric=new byte[100];
		Arrays.fill(notNumeric, (byte) 'X');
		raw.write(ByteBuffer.wrap(notNumeric), "GUIDRAW");
		// packet number 5 of a one-packet file
		raw.write(ByteBuffer.wrap("0123456789SENDENDRECVENDREPLYENrawrawrawraw00000000000100001000000005".getBytes()), "GUIDRAW");
		raw.close();
		assertArrives(intrfc, "GUIDRAW", 1000, 0);
		intrfc.close();
	}

	@Test
	public void closeEndsABlockedReceiveAndTheAppIdOpensAgain() throws Exception {
		Interface intrfc=Interface.getInstance("GUIDCLOSE", "close", 60000);
		// Preset to a non-null value so the assertNull below proves receive returned null rather
		// than never returning.
		ReceivedFile[] got={new ReceivedFile("", 0, null, "")};
		Thread waiting=new Thread(() -> {
			try {
				// The test relies on a timeout of 0 blocking until close.
				got[0]=intrfc.receive(0, "WAITING");
			} catch (InterruptedException e) {
			}
		});
		waiting.start();
		// Waiting for WAITING makes close hit a receive that is already blocked, not one still
		// starting.
		while(waiting.getState()!=Thread.State.WAITING){
			Thread.sleep(10);
		}
		intrfc.close();
		// The bound turns a hung receive into a failure at the next line instead of a hung test.
		waiting.join(5000);
		assertFalse(waiting.isAlive());
		assertNull(got[0]);
		Interface again=Interface.getInstance("GUIDCLOSE", "close", 60000);
		// After close the same GUID and appId must give a new, working instance.
		assertNotSame(intrfc, again);
		assertArrives(again, "GUIDCLOSE", 1000, 0);
		again.close();
	}

	@Test
	public void exampleCarriesAFileFromOneProcessToAnother() throws Exception {
		Path in=Files.createTempFile("example", ".bin"), out=Files.createTempFile("example", ".out");
		Files.write(in, new byte[400000]);
		// Same layout as the stub's registration path, so the test sees when the child has opened
		// its channel.
		Path registration=Paths.get(System.getProperty("java.io.tmpdir"), "rsock", "GUIDRECV.example");
		// A leftover file would end the wait below before the child is ready.
		Files.deleteIfExists(registration);
		Process receiver=new ProcessBuilder(System.getProperty("java.home")+File.separator+"bin"+File.separator+"java", "-cp", System.getProperty("java.class.path"),
				"example.Interface", "GUIDRECV", "example", "receive", out.toString()).start();
		// Checking the length also covers a file that exists but has no port written yet.
		while(registration.toFile().length()==0){
			Thread.sleep(10);
		}
		Interface.main(new String[]{"GUIDSEND", "example", "send", "GUIDRECV", in.toString()});
		// true means the child exited within the limit, so its output file is complete.
		assertTrue(receiver.waitFor(20, TimeUnit.SECONDS));
		assertArrayEquals(Files.readAllBytes(in), Files.readAllBytes(out));
	}
}
