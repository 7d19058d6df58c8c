/*
 * Stand-in for the web server that UploadApplet uploads to: the page named by its postURL
 * parameter and the upload endpoint that the page's form names. It speaks the applet's own
 * protocol (see checkFile, sendData and taskLoop in UploadApplet.java) and does the real work:
 * files land under FOLDER at their relative paths, block after block, each block checked; it
 * keeps which names hold a partial upload, so that checks and first blocks answer from what is
 * really there. It listens on 127.0.0.1 only and runs until stopped.
 *
 *   java stubs/UploadServer.java PORT FOLDER
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer
{
	static final String	REFUSED = "[SUCCESS]FALSE[/SUCCESS]";

	/**
	 * A name whose upload has begun and not reached its total size; owner is the sessionID that
	 * began it.
	 */
	static class Partial
	{
		long	total, modDate;
		String	owner;
	}

	Path				folder;
	long				counter;
	Set<String>			transIDs = new HashSet<String>();
	Map<String, Partial>	partials = new HashMap<String, Partial>();

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Serves the page at / and the uploads at /upload; port 0 takes a free one.
	 */
	public static HttpServer start(int port, Path folder) throws IOException
	{
		UploadServer uploads = new UploadServer();
		uploads.folder = folder;
		// Replies go out at once instead of waiting on the client's delayed acknowledgement
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", uploads::page);
		server.createContext("/upload", uploads::upload);
		server.start();
		return server;
	}

	/**
	 * The form page, whatever the method: an absolute action URL and a new transfer id each load.
	 */
	void page(HttpExchange ex) throws IOException
	{
		ex.getRequestBody().readAllBytes();
		String id = "" + (++counter);
		transIDs.add(id);
		reply(ex, "<html><body>\n<form method=\"post\" enctype=\"multipart/form-data\" action=\"http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/upload\">\n[COUNTER]" + id + "[/COUNTER]\n</form>\n</body></html>\n");
	}

	void upload(HttpExchange ex) throws IOException
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> form = parse(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
		reply(ex, answer(form));
	}

	/**
	 * The applet's form: each part is a boundary line (no leading --), its headers, a blank line
	 * and the value, raw bytes up to the next CRLF and boundary; the last boundary ends in --.
	 */
	static Map<String, byte[]> parse(byte[] body, String boundary)
	{
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		byte[] sep = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = boundary.length();	// The first boundary has no CRLF before it
		while (body[pos] != '-')
		{
			int head = pos + 2;
			int start = indexOf(body, blank, head) + blank.length;
			int end = indexOf(body, sep, start);
			String header = new String(body, head, start - head, StandardCharsets.ISO_8859_1);
			int name = header.indexOf("name=\"") + 6;
			form.put(header.substring(name, header.indexOf('"', name)), Arrays.copyOfRange(body, start, end));
			pos = end + sep.length;
		}
		return form;
	}

	static int indexOf(byte[] data, byte[] part, int from)
	{
		for (int pos = from; pos <= data.length - part.length; pos++)
		{
			if (Arrays.equals(data, pos, pos + part.length, part, 0, part.length))
			{
				return pos;
			}
		}
		return -1;
	}

	static String text(Map<String, byte[]> form, String name)
	{
		return new String(form.get(name), StandardCharsets.UTF_8);
	}

	/**
	 * The applet's checksum: each signed byte times its position from 1, low 8 bits, summed in
	 * 16 bits.
	 */
	static long checksum(byte[] data)
	{
		long sum = 0;
		for (int i = 0; i < data.length; i++)
		{
			sum = (sum + ((data[i] * (i + 1L)) & 0xFF)) & 65535;
		}
		return sum;
	}

	/**
	 * Answers one check or data block from what the folder and the partial list hold.
	 */
	String answer(Map<String, byte[]> form) throws IOException
	{
		String t = text(form, "JU_TransID");
		if (!transIDs.contains(t))
		{
			return "[HEADER]FAILURE[/HEADER]";
		}
		String reply = "[HEADER]UPLOAD_RESPONSE[/HEADER]\n[RESPONSE_ID]" + text(form, "JU_ResponseID" + t) + "[/RESPONSE_ID]\n";
		String sid = "";
		byte[] data = null;
		for (String field : form.keySet())
		{
			if ((field.startsWith("JU_BlockData")) && (field.endsWith("_" + t)))
			{
				sid = field.substring(12, field.length() - t.length() - 1);
				data = form.get(field);
			}
		}
		String name = text(form, "JU_FileName" + t);
		String flags = text(form, "JU_ControlFlags" + t);
		long offset = Long.parseLong(text(form, "JU_BlockOffset" + t));
		long total = Long.parseLong(text(form, "JU_TotalSize" + t));
		long modDate = Long.parseLong(text(form, "JU_ModDate" + t));
		Path file = folder.resolve(name);
		Partial partial = partials.get(name);
		boolean finished = (partial == null) && (Files.exists(file));
		boolean same = (partial != null) && (partial.total == total) && (partial.modDate == modDate);
		long held = (partial == null) ? 0 : Files.size(file);
		String owner = ((partial == null) || (partial.owner.equals(sid))) ? "" : "[OWNER]" + partial.owner + "[/OWNER]";
		if (flags.contains("|CHECK|"))
		{
			if (finished)
			{
				return reply + REFUSED + "[ERROR_TYPE_A]FILE_EXISTS[/ERROR_TYPE_A]";
			}
			if (partial != null)
			{
				return reply + REFUSED + "[ERROR_TYPE_B]" + (same ? "WRONG_BLOCK" : "DIFF_FILE") + "[/ERROR_TYPE_B]" + owner;
			}
			return reply + "[SUCCESS]TRUE[/SUCCESS]";
		}
		if (Long.parseLong(text(form, "JU_CRC" + t)) != checksum(data))
		{
			return reply + REFUSED + "[ERROR_TYPE]CRC_FAILED[/ERROR_TYPE][DETAIL]Checksum of the block at " + offset + " does not match.[/DETAIL]";
		}
		if (Long.parseLong(text(form, "JU_BlockSize" + t)) != data.length)
		{
			return reply + REFUSED + "[ERROR_TYPE]BLOCK_SIZE_MISMATCH[/ERROR_TYPE][DETAIL]Received " + data.length + " bytes of the block at " + offset + ".[/DETAIL]";
		}
		String wrongBlock = reply + REFUSED + "[ERROR_TYPE]WRONG_BLOCK[/ERROR_TYPE][BLOCK_OFFSET]" + held + "[/BLOCK_OFFSET]" + owner;
		String diffFile = reply + REFUSED + "[ERROR_TYPE]DIFF_FILE[/ERROR_TYPE]" + owner;
		if (offset == 0)
		{
			if ((finished) && (!flags.contains("|OVERWRITE|")))
			{
				return reply + REFUSED + "[ERROR_TYPE]FILE_EXISTS[/ERROR_TYPE]";
			}
			if ((partial != null) && (!flags.contains("|FORCE|")))
			{
				return same ? wrongBlock : diffFile;
			}
			// The upload starts afresh with this block
			partial = new Partial();
			partial.total = total;
			partial.modDate = modDate;
			partial.owner = sid;
			partials.put(name, partial);
			Files.createDirectories(file.getParent());
			Files.write(file, data);
		}
		else if (partial == null)
		{
			return finished ? reply + REFUSED + "[ERROR_TYPE]FILE_FINISHED[/ERROR_TYPE]" : wrongBlock;
		}
		else if (!same)
		{
			return diffFile;
		}
		else if (offset != held)
		{
			return wrongBlock;
		}
		else
		{
			Files.write(file, data, StandardOpenOption.APPEND);
		}
		if (Files.size(file) >= partial.total)
		{
			partials.remove(name);
		}
		return reply + "[SUCCESS]TRUE[/SUCCESS]";
	}

	static void reply(HttpExchange ex, String text) throws IOException
	{
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
}
