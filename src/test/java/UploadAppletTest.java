/*
 * Each test starts UploadServer on a free port over a fresh temporary folder, launches the applet
 * through AppletHost on a separate thread, and drives it with Ui. It then checks the statuses
 * shown, the labels, the row icons and the bytes that land on the server. The statuses list is
 * filled by a listener on the status label and drained by finish, so each finish call sees only
 * what was shown since the one before. close runs after every test and fails it if a run or a
 * dialog was still open.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Each job of the applet as a user runs it: started by stubs/AppletHost.java against
 * stubs/UploadServer.java, its buttons pressed and its dialogs answered through Ui.
 */
class UploadAppletTest
{
	/**
	 * BLOCK goes to the applet as its blockSize parameter, and BIG is 4096 such blocks, so a test
	 * has time to pause, cancel or add files while BIG is still uploading.
	 */
	static final int	BLOCK = 64, BIG = 256 * 1024;
	@TempDir
	Path				tmp;
	Path				served;
	HttpServer			server;
	List<UploadApplet>	applets = new ArrayList<UploadApplet>();
	/**
	 * The listener adds to this list on the event thread while finish reads and clears it on the
	 * test thread, so the list has to tolerate concurrent use.
	 */
	List<String>		statuses = new CopyOnWriteArrayList<String>();

	@BeforeEach
	void serve() throws Exception
	{
		served = Files.createDirectory(tmp.resolve("served"));
		// Port 0 takes any free port, so url() reads the real port back from the server instead of
		// assuming one.
		server = UploadServer.start(0, served);
	}

	@AfterEach
	void close() throws Exception
	{
		// The assertion comes last so that windows are disposed and the server stopped even when a
		// test left something open.
		boolean left = Ui.closeAll(applets);
		server.stop(0);
		assertFalse(left, "a run or a dialog was left open");
	}

	String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The host starts the applet on its own thread, as init() may wait on a dialog. */
	FutureTask<UploadApplet> launch(String sessionID, String debug, String postURL)
	{
		// postURL names the page, not the upload endpoint. The applet reads the form's action from
		// that page, as startReadsThePageAndWaitsForUpload checks.
		FutureTask<UploadApplet> host = new FutureTask<UploadApplet>(() -> AppletHost.open(new String[] {"blockSize=" + BLOCK, "sessionID=" + sessionID, "destination=/", "debug=" + debug, "postURL=" + postURL}));
		new Thread(host).start();
		return host;
	}

	UploadApplet start(FutureTask<UploadApplet> host) throws Exception
	{
		// If init() waits on a dialog nobody answers, this fails after 30 seconds rather than
		// hanging the run.
		UploadApplet applet = host.get(30, TimeUnit.SECONDS);
		applets.add(applet);
		// The listener is added only after init() returns, so statuses set during start-up are not
		// collected.
		applet.statusText.addPropertyChangeListener("text", e -> statuses.add((String)e.getNewValue()));
		return applet;
	}

	UploadApplet start(String sessionID) throws Exception
	{
		return start(launch(sessionID, "N", url()));
	}

	/** Waits until the status has read text and the worker has ended; returns the statuses shown since the last call. */
	List<String> finish(UploadApplet applet, String text) throws Exception
	{
		// The status alone is not enough: it may appear before the worker ends, and the next step
		// must not overlap the run.
		Ui.waitFor(() -> (statuses.contains(text)) && (!applet.isTaskRunning()), "status " + text);
		List<String> shown = new ArrayList<String>(statuses);
		statuses.clear();
		return shown;
	}

	File file(String name, int size) throws Exception
	{
		byte[] data = new byte[size];
		// Seeding with the name's hash gives the same bytes for a name every time and different
		// bytes for different names, so a mix-up between files shows up in assertServed.
		new Random(name.hashCode()).nextBytes(data);
		// Local files sit under tmp/local, apart from the served folder, so paths such as
		// dir/sub/c.bin can be compared with where the server puts them.
		Path path = tmp.resolve("local").resolve(name);
		Files.createDirectories(path.getParent());
		return Files.write(path, data).toFile();
	}

	/** Waits until the server holds part of the file. */
	void partway(File local) throws Exception
	{
		// The server writes a file only when its first block arrives, so any length above zero
		// means the upload is under way.
		Ui.waitFor(() -> served.resolve(local.getName()).toFile().length() > 0, "a first block of " + local);
	}

	/** Starts an upload of the file and cancels it part way; returns the bytes the server holds. */
	long cancelPart(UploadApplet applet, File local) throws Exception
	{
		Ui.choose(applet, applet.openButton, local);
		partway(local);
		Ui.click(applet.cancelButton);
		finish(applet, "Upload Stopped");
		return Files.size(served.resolve(local.getName()));
	}

	/** New content of the same size and date, so the server takes it for the file it holds in part. */
	byte[] change(File local) throws Exception
	{
		// Keeping the length and restoring the date after the write makes the server find the same
		// total and modDate. It then offers Resume instead of treating the file as a different
		// one.
		long date = local.lastModified();
		byte[] data = new byte[(int)local.length()];
		new Random(date).nextBytes(data);
		Files.write(local.toPath(), data);
		local.setLastModified(date);
		return data;
	}

	void assertServed(String name, File local) throws Exception
	{
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(served.resolve(name)), name);
	}

	void assertOnlyUploadEnabled(UploadApplet applet)
	{
		assertTrue(applet.openButton.isEnabled());
		assertFalse(applet.pauseButton.isEnabled() || applet.cancelButton.isEnabled() || applet.addButton.isEnabled());
	}

	@Test
	void startReadsThePageAndWaitsForUpload() throws Exception
	{
		UploadApplet applet = start("me");
		assertEquals("Click Upload to select a file or directory", applet.statusText.getText());
		// A fresh server hands out transfer id 1 on the first page load.
		assertEquals(url() + "upload", applet.postURL);
		assertEquals("1", applet.transID);
		assertTrue(applet.iconDone.getIconWidth() > 0);
		assertOnlyUploadEnabled(applet);
	}

	@Test
	void startWithoutServerReportsAndTheNextClickAsksAgain() throws Exception
	{
		int port;
		// The probe frees a port that nothing listens on, so the applet's page load fails; the
		// server is later restarted on exactly that port.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		FutureTask<UploadApplet> host = launch("me", "N", "http://127.0.0.1:" + port + "/");
		// An unreachable page gives two dialogs in turn: the error itself, then the initialization
		// message.
		assertTrue(Ui.answer("OK").startsWith("Error: "));
		assertEquals("Error initializing server connection.", Ui.answer("OK"));
		UploadApplet applet = start(host);
		server.stop(0);
		server = UploadServer.start(port, served);
		// Clicking Upload after a failed start loads the page again. postURL is therefore set even
		// though the chooser is cancelled without picking anything.
		Ui.click(applet.openButton);
		Ui.waitFor(() -> applet.fc.isShowing(), "the file chooser");
		SwingUtilities.invokeAndWait(() -> applet.fc.cancelSelection());
		assertEquals(url() + "upload", applet.postURL);
	}

	@Test
	void uploadSendsFilesAndDirectoriesAtTheirPaths() throws Exception
	{
		UploadApplet applet = start("me");
		File a = file("a.txt", 1000), empty = file("empty.txt", 0), c = file("dir/sub/c.bin", 300);
		// The hidden file is not counted: the statuses below number three files, and it never
		// reaches the server.
		file("dir/.hidden", 10);
		File dir = c.getParentFile().getParentFile();
		Ui.choose(applet, applet.openButton, a, empty, dir);
		// Answering No leaves the applet idle with Upload enabled, so the same choice can be made
		// again.
		assertEquals("Upload all files in the dir directory?", Ui.answer("No"));
		assertTrue(applet.openButton.isEnabled());
		Ui.choose(applet, applet.openButton, a, empty, dir);
		Ui.answer("Yes");
		assertEquals(List.of("Checking File 1 of 3: a.txt", "Checking File 2 of 3: empty.txt", "Checking File 3 of 3: c.bin", "Uploading...", "Upload Complete"), finish(applet, "Upload Complete"));
		assertServed("a.txt", a);
		assertServed("empty.txt", empty);
		assertServed("dir/sub/c.bin", c);
		assertFalse(Files.exists(served.resolve("dir/.hidden")));
		assertEquals("[done, done, done]", Ui.icons(applet));
		assertTrue(applet.totalProgPanel.isVisible());
		// 1000 + 0 + 300 = 1300 bytes, and 1300 / 1024 is 1.269, shown as 1.27 KB. csizeText
		// covers only the last file, c.bin.
		assertEquals("1.27 KB of 1.27 KB", applet.sizeText.getText());
		assertEquals("300 Bytes of 300 Bytes", applet.csizeText.getText());
		assertEquals("File 3 of 3: c.bin", applet.filenameText.getText());
		assertEquals(100, applet.overallBar.getValue());
	}

	@Test
	void emptyDirectoryAbortsTheTransfer() throws Exception
	{
		UploadApplet applet = start("me");
		Ui.choose(applet, applet.openButton, Files.createDirectories(tmp.resolve("local/none")).toFile());
		Ui.answer("Yes");
		assertEquals("Directory is empty.  Transfer aborted.", Ui.answer("OK"));
		finish(applet, "Upload Failed");
	}

	@Test
	void addToQueueJoinsTheRunningUpload() throws Exception
	{
		UploadApplet applet = start("me");
		File big = file("big.bin", BIG), a = file("a.txt", 100), c = file("c.txt", 200);
		Ui.choose(applet, applet.openButton, big, c);
		partway(big);
		Ui.choose(applet, applet.addButton, a, c);
		// c.txt is in both choices, yet the list ends with three rows: big, c and a. The status
		// text ends the run only once, after the added files are sent too.
		assertEquals(List.of("Checking File 1 of 2: big.bin", "Checking File 2 of 2: c.txt", "Uploading...", "Checking File 1 of 2: a.txt", "Checking File 2 of 2: c.txt", "Uploading...", "Upload Complete"), finish(applet, "Upload Complete"));
		assertEquals("[done, done, done]", Ui.icons(applet));
		assertServed("big.bin", big);
		assertServed("a.txt", a);
		assertServed("c.txt", c);
	}

	@Test
	void pauseStopsAfterTheBlockAndResumeCarriesOn() throws Exception
	{
		UploadApplet applet = start("me");
		File big = file("big.bin", BIG);
		Ui.choose(applet, applet.openButton, big);
		partway(big);
		Ui.click(applet.pauseButton);
		finish(applet, "Upload Paused");
		assertEquals("Resume", applet.pauseButton.getText());
		long held = Files.size(served.resolve("big.bin"));
		// Pausing takes effect between blocks, so the server holds a whole number of 64-byte
		// blocks short of the full size.
		assertTrue((held < BIG) && (held % BLOCK == 0));
		Ui.click(applet.pauseButton);
		finish(applet, "Upload Complete");
		assertServed("big.bin", big);
	}

	@Test
	void cancelStopsRunningOrPausedUploads() throws Exception
	{
		UploadApplet applet = start("me");
		File big = file("big.bin", BIG), other = file("other.bin", BIG), a = file("a.txt", 100);
		cancelPart(applet, big);
		assertOnlyUploadEnabled(applet);
		Ui.choose(applet, applet.openButton, a);
		finish(applet, "Upload Complete");
		// A new upload after a cancelled run leaves a single row.
		assertEquals(1, applet.filelist.getJList().getModel().getSize());
		Ui.choose(applet, applet.openButton, other);
		partway(other);
		Ui.click(applet.pauseButton);
		finish(applet, "Upload Paused");
		Ui.click(applet.cancelButton);
		finish(applet, "Upload Stopped");
		assertOnlyUploadEnabled(applet);
	}

	@Test
	void doubleClickSkipsPendingRowsAndSendsOthersAgain() throws Exception
	{
		UploadApplet applet = start("me");
		File big = file("big.bin", BIG), c = file("c.txt", 100), d = file("d.txt", 200);
		Ui.choose(applet, applet.openButton, big, c, d);
		partway(big);
		// Double-clicking pending row 2 (d.txt) and then the row being sent (big.bin) marks both
		// skip. big.bin stops part way and only c.txt's 100 bytes are counted in the total.
		Ui.doubleClick(applet, 2);
		Ui.doubleClick(applet, 0);
		finish(applet, "Upload Complete");
		assertEquals("[skip, done, skip]", Ui.icons(applet));
		assertEquals("100 Bytes of 100 Bytes", applet.sizeText.getText());
		assertTrue(Files.size(served.resolve("big.bin")) < BIG);
		assertFalse(Files.exists(served.resolve("d.txt")));
		// Double-clicking a skipped row sends it again.
		Ui.doubleClick(applet, 2);
		finish(applet, "Upload Complete");
		assertServed("d.txt", d);
		// Rewriting c.txt makes it differ from the finished copy on the server. With a single file
		// the overwrite question offers only Yes and No.
		Files.write(c.toPath(), new byte[100]);
		Ui.doubleClick(applet, 1);
		assertEquals("A file named c.txt already exists on the server.  Overwrite? [Yes, No]", Ui.answer("Yes"));
		finish(applet, "Upload Complete");
		assertServed("c.txt", c);
		assertEquals("[skip, done, done]", Ui.icons(applet));
	}

	@Test
	void existingFilesAreOverwrittenOrKeptAsAnswered() throws Exception
	{
		UploadApplet applet = start("me");
		File x = file("x.txt", 100), y = file("y.txt", 100), z = file("z.txt", 100);
		Ui.choose(applet, applet.openButton, x, y, z);
		finish(applet, "Upload Complete");
		byte[] oldY = Files.readAllBytes(y.toPath()), oldZ = Files.readAllBytes(z.toPath());
		for (File local : new File[] {x, y, z})
		{
			Files.writeString(local.toPath(), "new " + local.getName());
		}
		Ui.choose(applet, applet.openButton, x, y, z);
		// No to All answers for y.txt and z.txt at once, so no dialog appears for z.txt and the
		// server keeps the old z.
		assertEquals("A file named x.txt already exists on the server.  Overwrite? [Yes, No, Yes to All, No to All]", Ui.answer("Yes"));
		assertEquals("A file named y.txt already exists on the server.  Overwrite? [Yes, No, Yes to All, No to All]", Ui.answer("No to All"));
		finish(applet, "Upload Complete");
		assertEquals("[done, skip, skip]", Ui.icons(applet));
		assertServed("x.txt", x);
		assertArrayEquals(oldZ, Files.readAllBytes(served.resolve("z.txt")));
		Ui.choose(applet, applet.openButton, y);
		assertEquals("A file named y.txt already exists on the server.  Overwrite? [Yes, No]", Ui.answer("No"));
		finish(applet, "Upload Complete");
		assertArrayEquals(oldY, Files.readAllBytes(served.resolve("y.txt")));
		Ui.choose(applet, applet.openButton, y, z);
		Ui.answer("Yes to All");
		finish(applet, "Upload Complete");
		assertServed("y.txt", y);
		assertServed("z.txt", z);
	}

	@Test
	void partialUploadIsSkippedResumedOrOverwritten() throws Exception
	{
		UploadApplet applet = start("me");
		File big = file("big.bin", BIG), other = file("other.bin", BIG);
		byte[] old = Files.readAllBytes(big.toPath());
		// held is the number of bytes the server kept of big.bin after the cancel.
		int held = (int)cancelPart(applet, big);
		byte[] now = change(big);
		String query = "A partially uploaded file named big.bin was found on the server.\nResume where the previous transfer left off? [Resume, Overwrite, Skip]";
		Ui.choose(applet, applet.openButton, big);
		assertEquals(query, Ui.answer("Skip"));
		finish(applet, "Upload Complete");
		assertEquals("[skip]", Ui.icons(applet));
		assertEquals(held, Files.size(served.resolve("big.bin")));
		Ui.choose(applet, applet.openButton, big);
		assertEquals(query, Ui.answer("Resume"));
		finish(applet, "Upload Complete");
		// Resume continues at held, so the server ends up with the old content up to held followed
		// by the changed content from there on.
		System.arraycopy(old, 0, now, 0, held);
		assertArrayEquals(now, Files.readAllBytes(served.resolve("big.bin")));
		cancelPart(applet, other);
		change(other);
		Ui.choose(applet, applet.openButton, other);
		// Overwrite sends the file again from the first block, so the server's copy equals the
		// changed file.
		Ui.answer("Overwrite");
		finish(applet, "Upload Complete");
		assertServed("other.bin", other);
	}

	@Test
	void partialOfAnotherSessionOrOfAChangedFileIsNamed() throws Exception
	{
		UploadApplet alice = start("alice"), bob = start("bob");
		File big = file("big.bin", BIG);
		cancelPart(alice, big);
		Ui.choose(bob, bob.openButton, big);
		// bob's session differs from the session that began the partial upload, so the server
		// names alice as its owner.
		assertEquals("A file named big.bin has been partially uploaded by alice.\nResume where the previous transfer left off? [Resume, Overwrite, Skip]", Ui.answer("Skip"));
		finish(bob, "Upload Complete");
		// 1000 zero bytes change the total size, so the partial no longer matches. The question
		// becomes a plain Yes/No overwrite.
		Files.write(big.toPath(), new byte[1000]);
		Ui.choose(alice, alice.openButton, big);
		assertEquals("A partially uploaded file named big.bin was found on the server.  Overwrite? [Yes, No]", Ui.answer("Yes"));
		finish(alice, "Upload Complete");
		assertServed("big.bin", big);
	}

	@Test
	void lostServerOrFailureReplyEndsTheRun() throws Exception
	{
		UploadApplet applet = start("me");
		File big = file("big.bin", BIG), a = file("a.txt", 100);
		Ui.choose(applet, applet.openButton, big);
		partway(big);
		int port = server.getAddress().getPort();
		server.stop(0);
		// Stopping the server mid-upload shows an error dialog and ends the run as failed.
		assertTrue(Ui.answer("OK").startsWith("Error: "));
		finish(applet, "Upload Failed");
		// A server that never handed out this transfer id answers FAILURE: the run stops, no dialog
		server = UploadServer.start(port, served);
		Ui.choose(applet, applet.openButton, a);
		finish(applet, "Upload Failed");
		assertFalse(Files.exists(served.resolve("a.txt")));
	}

	@Test
	void debugModeShowsThePageTheSettingsAndRefusedReplies() throws Exception
	{
		FutureTask<UploadApplet> host = launch("me", "Y", url());
		// In debug mode init() first shows the loaded page, then the settings it read from the
		// page and the parameters.
		assertTrue(Ui.answer("OK").contains("action=\"" + url() + "upload\""));
		assertEquals("DEBUG: transID:1 block_size:" + BLOCK + " sessionID:me destination:/ url:" + url(), Ui.answer("OK"));
		UploadApplet applet = start(host);
		File big = file("big.bin", BIG);
		cancelPart(applet, big);
		Ui.choose(applet, applet.openButton, big);
		Ui.answer("Resume");
		// In debug mode a refused reply is shown as a dialog, and the run still completes after
		// it.
		assertTrue(Ui.answer("OK").contains("[ERROR_TYPE]WRONG_BLOCK[/ERROR_TYPE]"));
		finish(applet, "Upload Complete");
		assertServed("big.bin", big);
	}

	@Test
	void hexStringWritesTwoLowercaseDigitsAByte() throws Exception
	{
		// 0x0A becomes 0a and 0xFF becomes ff; the count of 2 stops before 0x01.
		assertEquals("0aff", UploadApplet.getHexString(new byte[] {0x0A, (byte)0xFF, 0x01}, 2));
	}
}
