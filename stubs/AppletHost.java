/*
 * Stand-in for the browser's applet plug-in (appletviewer), which no registry serves for this JDK.
 * It does the host's part and no more: the applet's <param> values come as name=value arguments,
 * an AppletStub hands them to a new UploadApplet, the applet goes into a window, init() and
 * start() are called and the window is shown. Closing the window stops and destroys the applet
 * and ends the program.
 *
 *   java -cp target/classes stubs/AppletHost.java blockSize=4096 sessionID=me destination=/ debug=N postURL=http://127.0.0.1:8080/
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class AppletHost implements AppletStub
{
	Map<String, String>	params = new HashMap<String, String>();

	public static void main(String[] args)
	{
		open(args);
	}

	/**
	 * Starts the applet in its window as the plug-in would and returns it once start() is done.
	 */
	public static UploadApplet open(String[] args)
	{
		AppletHost host = new AppletHost();
		for (String arg : args)
		{
			int pos = arg.indexOf('=');
			host.params.put(arg.substring(0, pos), arg.substring(pos + 1));
		}
		UploadApplet applet = new UploadApplet();
		applet.setStub(host);
		JFrame frame = new JFrame("UploadApplet");
		frame.add(applet);
		frame.setSize(640, 360);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		frame.setVisible(true);
		return applet;
	}

	public String getParameter(String name)		{ return params.get(name); }
	public boolean isActive()					{ return true; }
	public URL getDocumentBase()				{ return null; }
	public URL getCodeBase()					{ return null; }
	public AppletContext getAppletContext()		{ return null; }
	public void appletResize(int width, int height)	{ }
}
